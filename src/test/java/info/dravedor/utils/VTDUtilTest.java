/*
 * Exercises VTDUtil's helpers over VTD-XML. They parse from text, bytes, a File or a path, move a
 * VTDNav cursor by element or XPath, and read Property, Name and Value structures. Edits to
 * attributes and properties are staged in an XMLModifier and become visible only in the new VTDNav
 * that outputAndReparse returns. Whole documents or the current fragment can also be written out.
 * Most tests parse the fixed sample afresh through nav(), so cursor moves in one test cannot
 * affect another.
 */
package info.dravedor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

public class VTDUtilTest {

	/**
	 * host has a type attribute and a value; port has an empty Value, which reads as null; the two
	 * item elements serve the attribute, sibling and XPath checks.
	 */
	private static final String XML = "<root id=\"r1\">"
			+ "<Properties>"
			+ "<Property type=\"string\"><Name>host</Name><Value>localhost</Value></Property>"
			+ "<Property><Name>port</Name><Value/></Property>"
			+ "</Properties>"
			+ "<item id=\"a\" kind=\"x\">one</item>"
			+ "<item id=\"b\">two</item>"
			+ "</root>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static VTDNav nav() throws Exception {
		return VTDUtil.parseText(XML);
	}

	@Test
	public void parsesTextBytesAndFiles() throws Exception {
		File file = folder.newFile("doc.xml");
		Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
		// asXML must give back the input unchanged for every way of parsing.
		assertEquals(XML, VTDUtil.asXML(VTDUtil.parseText(XML)));
		assertEquals(XML, VTDUtil.asXML(VTDUtil.parse(XML.getBytes(StandardCharsets.UTF_8))));
		assertEquals(XML, VTDUtil.asXML(VTDUtil.parse(file)));
		assertEquals(XML, VTDUtil.asXML(VTDUtil.parse(file.getAbsolutePath())));
		try {
			// The open element is never closed, so parsing must fail with an unchecked exception.
			VTDUtil.parse("<root><open></root>".getBytes(StandardCharsets.UTF_8));
			fail("malformed XML must be refused");
		} catch (RuntimeException expected) {
		}
		try {
			VTDUtil.parse(new File(folder.getRoot(), "missing.xml"));
			fail("a missing file must be refused");
		} catch (RuntimeException expected) {
			// The failure message must name the missing file.
			assertTrue(expected.getMessage().contains("missing.xml"));
		}
	}

	@Test
	public void readsAndChangesAttributes() throws Exception {
		VTDNav nav = nav();
		assertEquals("r1", VTDUtil.getAttributeValue(nav, "id"));
		// A missing attribute reads as null rather than throwing.
		assertNull(VTDUtil.getAttributeValue(nav, "missing"));
		VTDUtil.pilotToXpath(nav, "/root/item[@id='a']");
		assertTrue(VTDUtil.hasAttribute(nav, "kind"));
		XMLModifier modifier = VTDUtil.obtainXMLModifier(nav);
		VTDUtil.setAttributeValue(nav, modifier, "id", "c");
		VTDUtil.removeAttribute(nav, modifier, "kind");
		// Removing an attribute the element does not have must not throw.
		VTDUtil.removeAttribute(nav, modifier, "missing");
		String changed = VTDUtil.asXML(modifier.outputAndReparse());
		// The removed kind attribute leaves its separating space behind, hence the space before
		// the closing bracket.
		assertTrue(changed, changed.contains("<item id=\"c\" >one</item>"));
	}

	@Test
	public void readsAndChangesPropertyValues() throws Exception {
		VTDNav nav = nav();
		assertEquals("localhost", VTDUtil.getPropertyValue(nav, "host"));
		// An empty Value element and a property that does not exist both read as null.
		assertNull(VTDUtil.getPropertyValue(nav, "port"));
		assertNull(VTDUtil.getPropertyValue(nav, "missing"));
		assertEquals("string", VTDUtil.getPropertyAttributeValue(nav, "host", "type"));
		assertNull(VTDUtil.getPropertyAttributeValue(nav, "port", "type"));
		assertEquals("root", VTDUtil.getName(nav));

		XMLModifier modifier = VTDUtil.obtainXMLModifier(nav);
		VTDUtil.setPropertyValue(nav, modifier, "host", "erp.example");
		// Checking the name again shows that setPropertyValue leaves the cursor on the root.
		assertEquals("root", VTDUtil.getName(nav));
		VTDUtil.setPropertyValue(nav, modifier, "port", "8080");
		VTDNav changed = modifier.outputAndReparse();
		assertEquals("erp.example", VTDUtil.getPropertyValue(changed, "host"));
		assertEquals("8080", VTDUtil.getPropertyValue(changed, "port"));

		VTDUtil.pilotToXpath(changed, "/root/Properties/Property");
		// On a Property element, getPropertyName reads its Name child, and a null name makes
		// getPropertyValue read the current Property.
		assertEquals("host", VTDUtil.getPropertyName(changed));
		assertEquals("erp.example", VTDUtil.getPropertyValue(changed, null));
		VTDUtil.toRootElement(changed);
		// The root has no Name child, so there is no property name to read.
		assertNull(VTDUtil.getPropertyName(changed));
	}

	@Test
	public void settingAMissingAttributeOrPropertyFails() throws Exception {
		VTDNav nav = nav();
		XMLModifier modifier = VTDUtil.obtainXMLModifier(nav);
		try {
			VTDUtil.setAttributeValue(nav, modifier, "missing", "x");
			fail("root has no attribute named missing");
		} catch (RuntimeException expected) {
			// Setting an absent attribute or property fails with a RuntimeException that wraps a
			// NullPointerException.
			assertTrue(expected.getCause() instanceof NullPointerException);
		}
		try {
			VTDUtil.setPropertyValue(nav, modifier, "missing", "x");
			fail("there is no Property named missing");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof NullPointerException);
		}
	}

	@Test
	public void walksTheProperties() throws Exception {
		final Map<String, String> seen = new LinkedHashMap<String, String>();
		// The callback is called for each Property with its name, its value (null for an empty
		// Value) and a navigator on that Property element.
		VTDUtil.iterateProperty(nav(), (name, value, property) -> {
			assertEquals("Property", VTDUtil.getName(property));
			seen.put(name, value);
		});
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("host", "localhost");
		expected.put("port", null);
		assertEquals(expected, seen);
	}

	@Test
	public void movesThroughElements() throws Exception {
		VTDNav nav = nav();
		// A named move goes to the first child element with that name; an unnamed one goes to the
		// first child element.
		assertTrue(VTDUtil.toFirstChildElement(nav, "Properties"));
		assertTrue(VTDUtil.toFirstChildElement(nav));
		assertEquals("Property", VTDUtil.getName(nav));
		VTDUtil.toParentElement(nav);
		assertEquals("Properties", VTDUtil.getName(nav));
		// From Properties, the next sibling named item is the first item.
		assertTrue(VTDUtil.toNextSiblingElement(nav, "item"));
		assertEquals("one", VTDUtil.getText(nav));
		assertTrue(VTDUtil.toNextSiblingElement(nav));
		assertEquals("two", VTDUtil.getText(nav));
		// With no sibling left the move returns false.
		assertFalse(VTDUtil.toNextSiblingElement(nav));
		// more levels than there are stop at the root
		VTDUtil.toParentElement(nav, 5);
		assertEquals("root", VTDUtil.getName(nav));
		// The root holds only child elements, so it has no text.
		assertNull(VTDUtil.getText(nav));
		VTDUtil.toFirstChildElement(nav, "item");
		// toRootElement returns true and brings the cursor back from any depth.
		assertTrue(VTDUtil.toRootElement(nav));
		assertEquals("root", VTDUtil.getName(nav));
	}

	@Test
	public void findsByXPath() throws Exception {
		VTDNav nav = nav();
		// pilotToXpath returns -1 when nothing matches, and otherwise leaves the cursor on the
		// match.
		assertEquals(-1, VTDUtil.pilotToXpath(nav, "/root/none"));
		assertTrue(VTDUtil.pilotToXpath(nav, "/root/item[@id='b']") != -1);
		assertEquals("two", VTDUtil.getText(nav));

		nav = nav();
		// cloneNavToXpath moves a copy and leaves the original on the root; it gives null when
		// nothing matches.
		VTDNav found = VTDUtil.cloneNavToXpath(nav, "/root/item[@id='a']");
		assertEquals("one", VTDUtil.getText(found));
		assertEquals("root", VTDUtil.getName(nav));
		assertNull(VTDUtil.cloneNavToXpath(nav, "/root/none"));
	}

	@Test
	public void writesXmlOut() throws Exception {
		VTDNav nav = nav();
		VTDUtil.pilotToXpath(nav, "/root/item[@id='a']");
		String fragment = "<item id=\"a\" kind=\"x\">one</item>";
		// The fragment is the current element's source text with its attributes; dumpFragment
		// gives the same text as UTF-8 bytes, and dumpFragmentAsElement parses it into a dom4j
		// Element.
		assertEquals(fragment, VTDUtil.asFragmentXML(nav));
		assertArrayEquals(fragment.getBytes(StandardCharsets.UTF_8), VTDUtil.dumpFragment(nav));
		Element element = VTDUtil.dumpFragmentAsElement(nav);
		assertEquals("item", element.getName());
		assertEquals("x", element.attributeValue("kind"));
		assertEquals("one", element.getText());
	}
}
