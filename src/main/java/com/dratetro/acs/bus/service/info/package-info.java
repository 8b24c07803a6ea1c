/**
 * Makes JAXB bind this package's types to one XML namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://dratetro.com/acs/message.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dratetro.acs.bus.service.info;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
