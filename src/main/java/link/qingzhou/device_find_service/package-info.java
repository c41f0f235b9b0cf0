// The probe beans name their fields like the XML elements (Uuid, Types, IPv4Address, DHCP...): bind the fields.
@XmlAccessorType(XmlAccessType.FIELD)
package link.qingzhou.device_find_service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
