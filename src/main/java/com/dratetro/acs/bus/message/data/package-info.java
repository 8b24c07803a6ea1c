/**
 * Puts this package's JAXB-bound types in a fixed XML namespace, with namespace-qualified
 * elements.
 */
@XmlSchema(namespace = "http://vendor.example/acs/message.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.dratetro.acs.bus.message.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
