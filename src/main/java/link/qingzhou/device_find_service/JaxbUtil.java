/*
 * Turns XML text into beans of a given class with JAXB, and reads resources on the classpath as
 * strings.
 */
package link.qingzhou.device_find_service;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Scanner;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

public class JaxbUtil {
  // null when the text is no XML document
  public static <T> T convertToJavaBean(Class<T> c, String xml) {
    try {
      // Passing the class to unmarshal binds the root element to it whatever its name; a new
      // context is built on every call.
      return JAXBContext.newInstance(c).createUnmarshaller()
          .unmarshal(new StreamSource(new StringReader(xml)), c).getValue();
    } catch (JAXBException e) {
      return null;
    }
  }

  // reads a resource shipped with the app
  public static String fileRead(String name) throws IOException {
    try (InputStream in = JaxbUtil.class.getClassLoader().getResourceAsStream(name)) {
      return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
  }
}
