package core.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 在指定目录中创建临时文件
	 * 
	 * @param suffix
	 *            文件后缀，例如.bat
	 * @param dir
	 *            所在目录
	 * @return 新建的临时文件
	 */
	public static File createTempFile(String suffix, String dir) throws IOException {
		return File.createTempFile("tmp", suffix, new File(dir));
	}

	/**
	 * 获取系统临时目录
	 * 
	 * @return 系统临时目录
	 */
	public static String getSystemTmpDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * 以系统默认编码保存文件内容
	 * 
	 * @param path
	 *            文件路径
	 * @param content
	 *            文件内容
	 */
	public static void save(String path, String content) throws IOException {
		FileUtils.write(new File(path), content, Charset.defaultCharset());
	}
}
