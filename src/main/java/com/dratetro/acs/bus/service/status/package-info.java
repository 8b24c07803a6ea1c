/**
 * Puts this package's JAXB-bound types in one XML namespace, with namespace-qualified elements.
 */
@XmlSchema(namespace = "http://dratetro.com/acs/message.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dratetro.acs.bus.service.status;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
