package hu.garvotor.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import hu.garvotor.core.io.SimpleFileReader.FileReaderWriterType;

/**
 * Objects to and from one line of XML: strings, boxed primitives, enums, maps, collections, arrays, and other
 * objects field by field (static, transient and synthetic fields, such as an inner class's outer instance, are left out).
 */
public class XmlStream {
	private static final String[] BOXES = { "int", "long", "double", "float", "short", "byte", "char", "boolean" };
	private static final Class<?>[] BOX_TYPES = { Integer.class, Long.class, Double.class, Float.class, Short.class, Byte.class, Character.class, Boolean.class };

	/** The object as XML text with no line breaks, so it can be read back with one readLine. */
	public String toXML(Object obj) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		write(b, obj, new IdentityHashMap<>());
		return b.toString();
	}

	/** Writes toXML(obj) as one line into the file, plain or gzipped as type says. */
	public void toXML(Object obj, String file, FileReaderWriterType type) {
		if (type == FileReaderWriterType.OBJECT) {
			throw new IllegalArgumentException("XML goes to a PLAINTEXT or GZ file");
		}
		SimpleFileWriter w = new SimpleFileWriter(file, type);
		try {
			w.writeLn(toXML(obj));
		} finally {
			w.close();
		}
	}

	public Object fromXML(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Element root = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			return read(root, new HashMap<>());
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("not readable XML: " + e.getMessage(), e);
		}
	}

	private void write(StringBuilder b, Object obj, IdentityHashMap<Object, Integer> ids) {
		if (obj == null) {
			b.append("<null/>");
			return;
		}
		Class<?> c = obj.getClass();
		if (obj instanceof String) {
			String s = (String) obj;
			if (isXmlSafe(s)) {
				b.append("<string>").append(escape(s)).append("</string>");
			} else {
				b.append("<string b64=\"1\">").append(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8))).append("</string>");
			}
			return;
		}
		for (int i = 0; i < BOXES.length; i++) {
			if (c == BOX_TYPES[i]) {
				String v = obj instanceof Character ? Integer.toString((Character) obj) : obj.toString();
				b.append('<').append(BOXES[i]).append('>').append(v).append("</").append(BOXES[i]).append('>');
				return;
			}
		}
		if (obj instanceof Enum) {
			b.append("<enum class=\"").append(escape(((Enum<?>) obj).getDeclaringClass().getName())).append("\">").append(((Enum<?>) obj).name()).append("</enum>");
			return;
		}
		Integer id = ids.get(obj);
		if (id != null) {
			b.append("<ref id=\"").append(id).append("\"/>");
			return;
		}
		String tag = obj instanceof Map ? "map" : obj instanceof Collection ? "list" : c.isArray() ? "array" : isJdk(c) ? "serial" : "object";
		if (tag.equals("serial")) {
			b.append("<serial>").append(Base64.getEncoder().encodeToString(serialize(obj))).append("</serial>");
			return;
		}
		id = ids.size() + 1;
		ids.put(obj, id);
		b.append('<').append(tag).append(" class=\"").append(escape(c.getName())).append("\" id=\"").append(id).append("\">");
		if (obj instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
				b.append("<entry>");
				write(b, e.getKey(), ids);
				write(b, e.getValue(), ids);
				b.append("</entry>");
			}
		} else if (obj instanceof Collection) {
			for (Object o : (Collection<?>) obj) {
				write(b, o, ids);
			}
		} else if (c.isArray()) {
			for (int i = 0; i < Array.getLength(obj); i++) {
				write(b, Array.get(obj, i), ids);
			}
		} else {
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields()) {
					if (skip(f)) {
						continue;
					}
					f.setAccessible(true);
					b.append("<field name=\"").append(f.getName()).append('"');
					if (k != c) {
						b.append(" of=\"").append(escape(k.getName())).append('"');
					}
					b.append('>');
					try {
						write(b, f.get(obj), ids);
					} catch (IllegalAccessException e) {
						throw new IllegalArgumentException("cannot read field " + f, e);
					}
					b.append("</field>");
				}
			}
		}
		b.append("</").append(tag).append('>');
	}

	@SuppressWarnings("unchecked")
	private Object read(Element e, HashMap<String, Object> ids) throws Exception {
		String tag = e.getTagName();
		String text = e.getTextContent();
		switch (tag) {
			case "null":
				return null;
			case "string":
				return e.hasAttribute("b64") ? new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8) : text;
			case "int":
				return Integer.valueOf(text);
			case "long":
				return Long.valueOf(text);
			case "double":
				return Double.valueOf(text);
			case "float":
				return Float.valueOf(text);
			case "short":
				return Short.valueOf(text);
			case "byte":
				return Byte.valueOf(text);
			case "char":
				return (char) Integer.parseInt(text);
			case "boolean":
				return Boolean.valueOf(text);
			case "enum":
				return enumValue(Class.forName(e.getAttribute("class")), text);
			case "serial":
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
					return in.readObject();
				}
			case "ref":
				if (!ids.containsKey(e.getAttribute("id"))) {
					throw new IllegalArgumentException("unknown reference " + e.getAttribute("id"));
				}
				return ids.get(e.getAttribute("id"));
			default:
				break;
		}
		Class<?> c = Class.forName(e.getAttribute("class"));
		List<Element> children = children(e);
		Object obj;
		if (tag.equals("array")) {
			obj = Array.newInstance(c.getComponentType(), children.size());
		} else if (tag.equals("map")) {
			obj = newInstance(c, LinkedHashMap.class);
		} else if (tag.equals("list")) {
			obj = newInstance(c, Set.class.isAssignableFrom(c) ? LinkedHashSet.class : ArrayList.class);
		} else if (tag.equals("object")) {
			obj = allocate(c);
		} else {
			throw new IllegalArgumentException("unknown XML element " + tag);
		}
		ids.put(e.getAttribute("id"), obj);
		for (int i = 0; i < children.size(); i++) {
			Element ch = children.get(i);
			if (tag.equals("array")) {
				Array.set(obj, i, read(ch, ids));
			} else if (tag.equals("map")) {
				List<Element> kv = children(ch);
				((Map<Object, Object>) obj).put(read(kv.get(0), ids), read(kv.get(1), ids));
			} else if (tag.equals("list")) {
				((Collection<Object>) obj).add(read(ch, ids));
			} else {
				Class<?> owner = ch.hasAttribute("of") ? Class.forName(ch.getAttribute("of")) : c;
				Field f = owner.getDeclaredField(ch.getAttribute("name"));
				f.setAccessible(true);
				f.set(obj, read(children(ch).get(0), ids));
			}
		}
		return obj;
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> c, String name) {
		return Enum.valueOf((Class) c, name);
	}

	/** A new empty instance of the recorded container class, or of the fallback when it has no public no-argument constructor. */
	private static Object newInstance(Class<?> c, Class<?> fallback) throws Exception {
		try {
			return c.getConstructor().newInstance();
		} catch (NoSuchMethodException | IllegalAccessException e) {
			return fallback.getConstructor().newInstance();
		}
	}

	/** A new instance whose fields are then set from the XML; no constructor of the class itself runs. */
	private static Object allocate(Class<?> c) throws Exception {
		Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
		Object factory = rf.getMethod("getReflectionFactory").invoke(null);
		Constructor<?> cons = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
				.invoke(factory, c, Object.class.getDeclaredConstructor());
		return cons.newInstance();
	}

	private static boolean skip(Field f) {
		int m = f.getModifiers();
		return Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic();
	}

	private static boolean isJdk(Class<?> c) {
		String n = c.getName();
		return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("jdk.") || n.startsWith("sun.") || n.startsWith("com.sun.");
	}

	private static byte[] serialize(Object obj) {
		if (!(obj instanceof Serializable)) {
			throw new IllegalArgumentException("cannot write " + obj.getClass().getName() + " as XML");
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot write " + obj.getClass().getName() + " as XML", e);
		}
		return buf.toByteArray();
	}

	private static boolean isXmlSafe(String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r') || ch == 0xFFFE || ch == 0xFFFF) {
				return false;
			}
			if (Character.isHighSurrogate(ch) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
				i++;
			} else if (Character.isSurrogate(ch)) {
				return false;
			}
		}
		return true;
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\t': b.append("&#9;"); break;
				case '\n': b.append("&#10;"); break;
				case '\r': b.append("&#13;"); break;
				default: b.append(ch);
			}
		}
		return b.toString();
	}
}
