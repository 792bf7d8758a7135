/*
 * Reads XML files into dom4j documents and writes documents back as pretty-printed XML.
 */
package core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * dom4j工具类
 */
public class Dom4jUtil {

	/**
	 * 读取XML文件
	 * 
	 * @param file
	 *            XML文件
	 * @return XML文档
	 */
	public static Document loadDocument(File file) throws DocumentException {
		return new SAXReader().read(file);
	}

	/**
	 * 以UTF-8编码保存XML文档，所在目录不存在时先创建
	 * 
	 * @param path
	 *            文件路径
	 * @param document
	 *            XML文档
	 */
	public static void saveDocument(String path, Document document) throws IOException {
		File file = new File(path);
		// Resolving the absolute path first means a bare file name still has a parent folder to
		// create; if the folder cannot be made, the stream below throws.
		file.getAbsoluteFile().getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		} finally {
			// Closing in finally releases the file even when writing fails.
			out.close();
		}
	}
}
