package hu.garvotor.core.io;

import java.io.StringWriter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;

/** Objects to and from XML text through XStream; the text has no line breaks, so one readLine reads it back. */
public class XmlStream {
	private final XStream xstream = new XStream();

	public XmlStream() {
		// fromXML accepts classes in these packages, with "**" also matching their sub-packages.
		xstream.allowTypesByWildcard(new String[] { "hu.garvotor.**", "java.util.**" });
	}

	public String toXML(Object obj) {
		StringWriter out = new StringWriter();
		// CompactWriter adds no indentation or line breaks, which keeps the whole object on one
		// line.
		xstream.marshal(obj, new CompactWriter(out));
		return out.toString();
	}

	/** Writes toXML(obj) as one line into the file, plain or gzipped as type says. */
	public void toXML(Object obj, String file, FileReaderWriterType type) {
		SimpleFileWriter w = new SimpleFileWriter(file, type);
		w.writeLn(toXML(obj));
		// The close flushes the buffer and, for GZ, finishes the gzip stream.
		w.close();
	}

	public Object fromXML(String xml) {
		return xstream.fromXML(xml);
	}
}
