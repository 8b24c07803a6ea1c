/**
 * Puts this package's JAXB-bound types in a fixed XML namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://dratetro.com/acs/message.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dratetro.acs.bus.service.statistics;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
