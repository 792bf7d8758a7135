/*
 * Static helpers around VTD-XML: they parse a file, byte array or string into a VTDNav cursor,
 * move that cursor, and read or queue changes to attributes and to a
 * Properties/Property/Name/Value layout. They also turn the current element or the whole document
 * into a string, bytes or a dom4j Element. Many methods move the caller's VTDNav in place, so the
 * cursor position is shared state between calls, while others work on a clone. Writes are queued
 * on an XMLModifier built from the same nav. Checked VTD exceptions are rethrown as
 * RuntimeException everywhere except parseText.
 */
package info.dravedor.utils;

import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.EncodingException;
import com.ximpleware.EntityException;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * VTD4J工具类
 * VTD4J是一个基于VTD-XML开发的一个Java XML API
 * VTD-XML具有高效、高性能、独树一帜得XML解析技术,VTD-XML不会象传统XML DOM解析器那样XML文档半载入内存,而是采用扁平化方式在内存中记录
 * 每个元素节点在XML文档的开始和结束地址They form a double integer value map to the original XML document,而每个元素节点的内容则仍存在物理XML文档中
 * 通过VTD-XML，开发者可以实现比DOM解析器更小的呢村占用更快的处理结果
 *
 */
public class VTDUtil {


	/**
	 * 解析VTD文件
	 * @param fileName
	 * @return
	 */
	public static VTDNav parse(String fileName){

		VTDGen vg = new VTDGen();
		// The second argument false turns namespace awareness off. parseFile reports failure by
		// returning false, so that result is turned into an exception here.
		if (!vg.parseFile(fileName, false))
			throw new RuntimeException("解析" + fileName + "失败");

		return vg.getNav();
	}

	/**
	 * 解析VTD文件
	 * @param fileName
	 * @return
	 */
	public static VTDNav parse(File fileName){

		// Delegates through the absolute path, so relative files resolve against the working
		// directory.
		return parse(fileName.getAbsolutePath());
	}

	/**
	 * 解析二进制形式的XML代码
	 * @param xmlDoc
	 * @return
	 */
	public static VTDNav parse(byte[] xmlDoc) {

		try {
			VTDGen vg = new VTDGen();
			// The given array is the parse buffer, and parse(false) is again not namespace aware;
			// any checked failure is wrapped.
			vg.setDoc_BR(xmlDoc);
			vg.parse(false);
			return vg.getNav();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 解析VTD 文本
	 * @param xml
	 * @return
	 * @throws EncodingException
	 * @throws EOFException
	 * @throws EntityException
	 * @throws ParseException
	 * @throws UnsupportedEncodingException
	 */
	public static VTDNav parseText(String xml) throws EncodingException, EOFException, EntityException, ParseException, UnsupportedEncodingException {

		VTDGen vg = new VTDGen();
		// The text is encoded as UTF-8 before parsing, and unlike the byte overload the checked
		// exceptions reach the caller unwrapped.
		vg.setDoc_BR(xml.getBytes("UTF-8"));
		vg.parse(false);

		return vg.getNav();
	}

	/**
	 * 获取当前节点属性值
	 * @param nav
	 * @param attributeName
	 * @return
	 */
	public static String getAttributeValue(VTDNav nav, String attributeName) {

		try {
			String value = null;

			// getAttrVal gives the token index of the value, or -1 when the current element lacks
			// the attribute, which becomes a null result.
			int attr = nav.getAttrVal(attributeName);

			if (attr != -1) {
				value = nav.toString(attr);
			}

			return value;

		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only replaces the value of an attribute that already exists; a missing one raises
	 * NullPointerException, which the catch rewraps as RuntimeException. The change is only queued
	 * on the modifier, and nav's cursor is not moved.
	 */
	public static void setAttributeValue(VTDNav nav, XMLModifier modifier, String attrName, String attrValue) {
		
		try {
			if (nav.hasAttr(attrName)) {
				modifier.updateToken(nav.getAttrVal(attrName), attrValue);
				
			} else {
				throw new NullPointerException(VTDUtil.getName(nav) + "不存在" + attrName + "属性");
			}
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 返回属性名
	 * @param property
	 * @return
	 */
	public static String getPropertyName(VTDNav property) {

		try {
			// Works on a clone so the caller's cursor stays where it was.
			VTDNav _nav = property.cloneNav();

			// Returns null unless the cursor sits on an element named Property.
			if (!"Property".equals(VTDUtil.getName(_nav))) {
				return null;
			}

			VTDUtil.toFirstChildElement(_nav, "Name");

			return _nav.toString(_nav.getText());

		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 返回属性值
	 * @param nav
	 * @param propertyName
	 * @return
	 */
	public static String getPropertyValue(VTDNav nav, String propertyName) {
		// With the cursor on a Property the Value child is read directly; otherwise the search
		// runs relative to the cursor, and only the first match is used.
		String value = null;
		try {
			
			VTDNav _nav = nav.cloneNav();
			
			if ("Property".equals(getName(_nav))) {
				VTDUtil.toFirstChildElement(_nav, "Value");
				
				return _nav.toString(_nav.getText());
			}
			
			// For propertyName "port" this yields
			// Properties/Property/Name[text()='port']/../Value; the name goes in verbatim between
			// single quotes.
			String xpath = String.format("Properties/Property/Name[text()='%s']/../Value", propertyName);
			
			AutoPilot autoPilot = VTDUtil.obtainAutoPilot(_nav);
			
			autoPilot.selectXPath(xpath);

			// evalXPath moves the clone onto the match, or returns -1 when nothing matches,
			// leaving value null.
			int ret = autoPilot.evalXPath();

			if (ret != -1) {
				
				// An empty Value element has no text token, so getText gives -1 and null is
				// returned.
				int index = _nav.getText();
				
				if(index != -1)  {
					value = _nav.toString(index);
				}

			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return value;
	}

	/**
	 * 给Property节点赋值
	 * @param nav
	 * @param modifier
	 * @param propertyName
	 * @param propertyValue
	 */
	public static void setPropertyValue(VTDNav nav, XMLModifier modifier, String propertyName, String propertyValue) { // Properties/Property/Name[text()='1']/../Value property值
		try {

			// Unlike getPropertyValue this searches on the caller's nav itself, so the match moves
			// its cursor down to the Value element.
			String xpath = String.format("Properties/Property/Name[text()='%s']/../Value", propertyName);

			AutoPilot autoPilot = VTDUtil.obtainAutoPilot(nav);
			
			autoPilot.selectXPath(xpath);

			int ret = autoPilot.evalXPath();

			if (ret != -1) {

				// An existing text token is overwritten; an empty Value gets the text inserted
				// just before its closing tag.
				if (nav.getText()!=-1) {
					modifier.updateToken(nav.getText(), propertyValue);
					
				} else {
					modifier.insertBeforeTail(propertyValue);
				}

			} else {
				throw new NullPointerException(VTDUtil.getName(nav) + "不存在" + propertyName + " Property");
			}
			
			// Steps back up Value to Property to Properties to the starting element, restoring the
			// cursor after a successful match.
			VTDUtil.toParentElement(nav, 3);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * 获取Property节点属性
	 * @param nav
	 * @param propertyName
	 * @param attributeName
	 * @return
	 */
	public static String getPropertyAttributeValue(VTDNav nav, String propertyName, String attributeName) {
		
		try {
			String value = null;
			
			// Same search as for values, but it stops at the Property element, whose attribute is
			// then read.
			String xpath = String.format("Properties/Property/Name[text()='%s']/..", propertyName);
			
			AutoPilot autoPilot = obtainAutoPilot(nav);
			
			autoPilot.selectXPath(xpath);
			
			final int ret = autoPilot.evalXPath();
			
			if (ret != -1) {
				final int attr = nav.getAttrVal(attributeName);
				
				if (attr!= -1) {
					value = nav.toString(attr);					
				}
				
				// Climbs Property and Properties back to the start; when nothing matches, the
				// cursor was not moved and this is skipped.
				toParentElement(nav, 2);
			}			
			
			return value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 遍历属性节点
	 * @param nav
	 * @param callBack
	 */
	public static void iterateProperty(VTDNav nav, IteratePropertyCallBack callBack) {

		try {

			// The caller's nav is moved: afterwards it rests on the last Property, or on
			// Properties when it has no Property child.
			if (toFirstChildElement(nav, "Properties")) {

				if (toFirstChildElement(nav, "Property")) {
					do {

						// Expects Name first, then a Value sibling after it.
						toFirstChildElement(nav, "Name");

						String propertyName = nav.toString(nav.getText());

						toNextSiblingElement(nav, "Value");
						
						String propertyValue = null;
						
						if (nav.getText()!=-1) {
							propertyValue = nav.toString(nav.getText());
						}

						// Back on Property before the callback, which gets a clone so it cannot
						// disturb the loop's position.
						toParentElement(nav);

						// A null callback is allowed; the walk still runs.
						if (callBack != null) {
							callBack.callBack(propertyName, propertyValue, nav.cloneNav());
						}

					} while (toNextSiblingElement(nav, "Property"));
				}
			}

		} catch (NavException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * 遍历属性节点回调函数
	 */
	public static interface IteratePropertyCallBack {
		void callBack(String propertyName, String propertyValue, VTDNav nav);
	}

	/**
	 * 返回当前节点名称
	 * @param nav
	 * @return
	 */
	public static String getName(VTDNav nav){
		try {
			// The current index is the element's name token, so this yields the tag name.
			return nav.toString(nav.getCurrentIndex());
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取当前节点内容
	 * @param nav
	 * @return
	 */
	public static String getText(VTDNav nav){
		try{
			// -1 means the element has no text, which is reported as null.
			if (nav.getText()==-1) {
				return null;
			}
			return nav.toString(nav.getText());
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 向上移动到父节点
	 * @param nav
	 * @return
	 */
	public static VTDNav toParentElement(VTDNav nav) {
		try {
			return toParentElement(nav, 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * 向上移动level层父节点(到根节点为止)
	 * @param nav
	 * @param level
	 * @return
	 */
	public static VTDNav toParentElement(VTDNav nav, int level){
		try {
			// A level of zero or less does nothing; climbing stops at the root, so from depth 1
			// with level 3 the cursor makes one move and the rest are skipped.
			for (int i=0; i< level; i++) {
				if(nav.getCurrentIndex()!=nav.getRootIndex())
					nav.toElement(VTDNav.PARENT);
			}
			return nav;
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 递归第一个子节点
	 * @param nav
	 * @return
	 */
	public static boolean toFirstChildElement(VTDNav nav){
		try {

			// Returns false and leaves the cursor in place when there is no child.
			return nav.toElement(VTDNav.FIRST_CHILD);
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 递归子节点
	 * @param nav
	 * @param elementName 子节点节点name
	 * @return
	 */
	public static boolean toFirstChildElement(VTDNav nav, String elementName){
		try {

			// Moves to the first child that carries this name, skipping other children.
			return nav.toElement(VTDNav.FIRST_CHILD, elementName);
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 递归下一个兄弟节点
	 * @param nav
	 * @return
	 */
	public static boolean toNextSiblingElement(VTDNav nav){
		try {

			return nav.toElement(VTDNav.NEXT_SIBLING);
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 递归兄弟节点
	 * @param nav
	 * @param elementName 兄弟节点name
	 * @return
	 */
	public static boolean toNextSiblingElement(VTDNav nav, String elementName){
		try {

			return nav.toElement(VTDNav.NEXT_SIBLING, elementName);
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 递归根节点
	 * @param nav
	 * @return
	 */
	public static boolean toRootElement(VTDNav nav){
		try {
			// Jumps straight to the document root regardless of depth.
			return nav.toElement(VTDNav.ROOT);
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 是否存在该属性
	 * @param nav
	 * @param attributeName
	 * @return
	 */
	public static boolean hasAttribute(VTDNav nav, String attributeName){
		try {
			return nav.hasAttr(attributeName);
		} catch (NavException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 返回XML代码(字符形式)
	 * @param nav
	 * @return
	 */
	public static String asFragmentXML(VTDNav nav){
		String xml = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// Writes the current element's fragment, which dumpFragmentAsElement then parses as
			// one root element.
			nav.dumpFragment(bos);
			// Decoded as UTF-8 whatever encoding the document declares.
			xml =  bos.toString("UTF-8");

		} catch(Exception e){
			throw new RuntimeException(e);

		} finally {
			try {
				bos.close();
				bos = null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return xml;
	}

	/**
	 * 转换XML代码(二进制形式)
	 * @param nav
	 * @return
	 */
	public static byte[] dumpFragment(VTDNav nav){
		byte[] xml = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			nav.dumpFragment(bos);
			// The raw bytes are returned as dumped, without any decoding step.
			xml =  bos.toByteArray();

		} catch(Exception e){
			throw new RuntimeException(e);

		} finally {
			try {
				bos.close();
				bos = null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return xml;
	}

	/**
	 * 转换XML代码(Document形式)
	 * @param nav
	 * @return
	 */
	public static Element dumpFragmentAsElement(VTDNav nav){

		try{

			// The result is a separate dom4j tree; changes to it do not reach the VTD buffer.
			Document document = DocumentHelper.parseText(asFragmentXML(nav));
			return document.getRootElement();

		} catch (DocumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 转换XML代码(字符形式)
	 * @param nav
	 * @return
	 */
	public static String asXML(VTDNav nav){
		String xml = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			// Dumps the whole document, not just the element under the cursor.
			nav.dumpXML(bos);
			bos.flush();
			xml =  bos.toString("UTF-8");

		} catch(Exception e){
			throw new RuntimeException(e);

		} finally {
			try {
				bos.close();
				bos = null;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		return xml;
	}

	/**
	 * 获取自动寻址工具类
	 * @param nav
	 * @return
	 */
	public static AutoPilot obtainAutoPilot(VTDNav nav) {
		// The pilot is bound to nav, so its evalXPath moves that nav's cursor.
		return new AutoPilot(nav);
	}

	/**
	 * 获取节点修改工具类
	 * @param nav
	 * @return
	 */
	public static XMLModifier obtainXMLModifier(VTDNav nav) {
		try {
			// The modifier is tied to this nav's buffer and token indexes.
			return new XMLModifier(nav);
		} catch (ModifyException e) {
			throw new RuntimeException(e);
		}
	}

	public static void removeAttribute(VTDNav nav, XMLModifier modifier,String attrName) {
		try {
			// A missing attribute is silently ignored, unlike setAttributeValue, which throws.
			if(nav.hasAttr(attrName)) {
				// the attribute name token sits directly before its value token
				modifier.removeAttribute(nav.getAttrVal(attrName) - 1);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static VTDNav cloneNavToXpath(VTDNav nav, String xpath) {
		VTDNav cloneNav = null;
		try {
			AutoPilot pilot = obtainAutoPilot(nav);
			pilot.selectXPath(xpath);
			// The clone is taken after evalXPath has moved nav onto the match, so it points there;
			// the original is then sent back to the root.
			if(pilot.evalXPath() != -1) {
				cloneNav = nav.cloneNav();
				nav.toElement(VTDNav.ROOT);
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}

		// Null when nothing matched, and in that case nav is not reset to the root.
		return cloneNav;
	}

	public static int pilotToXpath(VTDNav nav, String xpath) {
		try {
			AutoPilot autoPilot = obtainAutoPilot(nav);
			autoPilot.selectXPath(xpath);
			// Returns the first match's token index or -1, leaving nav on the match.
			return autoPilot.evalXPath();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
