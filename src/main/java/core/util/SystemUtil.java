/*
 * Reads JVM system properties, detects the operating system, runs external commands and probes TCP
 * ports, all through static members. OS_NAME is read once during class initialization and the two
 * OS flags are derived from it, so it must stay declared above them: static fields initialize top
 * to bottom. Both command runners follow one pattern of start, collect standard error on its own
 * thread, drain standard output, wait, then log what standard error held on a non-zero exit code
 * and report false. The batch variant first writes its commands to a temporary file.
 */
package core.util;

import core.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * 系统工具封装类
 */
public class SystemUtil {
	/**
	 * 操作系统名称
	 */
	public static final String OS_NAME = getSystemProperty("os.name");
	/**
	 * 是否Linux系统
	 */
	public static final boolean IS_OS_LINUX = getOSMatchesName("Linux")
			|| getOSMatchesName("LINUX");
	/**
	 * 是否windows系统
	 */
	public static final boolean IS_OS_WINDOWS = getOSMatchesName("Windows");

	private static Logger log = Logger.getLogger(SystemUtil.class);
	/**
	 * 获取当前操作系统的用户名
	 * 
	 * @return 操作系统的用户名
	 */
	public static String getOSCurrentUser() {
		return System.getProperty("user.name");
	}

	/**
	 * 获取ClassPath
	 * 
	 * @return ClassPath
	 */
	public static String getClassPath() {
		return System.getProperty("java.class.path");
	}

	/**
	 * 停止windows服务
	 * 
	 * @param serviceName
	 * @return true表示成功，false表示失败
	 * @throws Exception
	 */
	public static boolean stopService(String serviceName) throws Exception {
		// The result is true only when the "net stop" process exits with code 0.
		return executeCommand("net stop " + serviceName);
	}

	/**
	 * 执行系统命令
	 * 
	 * @param command
	 *            系统命令
	 * @return true表示成功，false表示失败
	 * @throws Exception
	 */
	public static boolean executeCommand(String command) throws Exception {
		try {
			// Runtime.exec(String) splits the command on whitespace and starts the program
			// directly, without a shell, so shell syntax in the string is not interpreted.
			Process process = Runtime.getRuntime().exec(command);
			ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
			Thread errorReader = readErrorStream(process, errorOutput);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			try {
				// 读空标准输出
				while (bufferedReader.readLine() != null) {
				}
			} catch (IOException e1) {
				throw e1;
			}
			bufferedReader.close();
			// Waiting here is what makes exitValue() below usable; on a process that is still
			// running it throws IllegalThreadStateException.
			process.waitFor();
			// Only a non-zero exit code gives false; with exit code 0, standard error is not
			// logged and the method returns true.
			if (process.exitValue() != 0) {
				errorReader.join();
				BufferedInputStream bis = new BufferedInputStream(
						new ByteArrayInputStream(errorOutput.toByteArray()));
				byte[] b = new byte[1024];
				try {
					String error = "";
					int length;
					while ((length = bis.read(b)) != -1) {
						error = error.concat(new String(b, 0, length, "GBK"));
						b = new byte[1024];
					}
					if (!StringUtil.isEmpty(error)) {
						System.err.println(error);
						log.error("execute error:" + error);
					}
				} catch (IOException e) {
					throw e;
				}
				return false;
			}
		} catch (Exception e) {
			throw e;
		}
		return true;
	}

	/**
	 * 执行命令并且输出到.bat结尾的批处理文件中
	 * 
	 * @param command
	 *            例子：SystemUtil.executeCommandByBAT("cd aa",
	 *            "mkdir d this/is/a/exam.doc");
	 * @return true表示成功，false表示失败
	 * @throws Exception
	 */
	public static boolean executeCommandByBAT(String... command) throws Exception {
		// isWindows goes through getOSType, so on a system that is neither Windows nor Linux a
		// RuntimeException is thrown before this check can report.
		if (!isWindows()) {
			throw new Exception("当前系统不是Windows,不能执行此方法");
		}
		// With no commands, nothing is written or run and the call counts as success.
		if (command.length == 0)
			return true;

		File file = FileUtil.createTempFile(".bat",
				FileUtil.getSystemTmpDir());
		// The script opens with @echo off so the command lines are not echoed, then holds one
		// command per line and ends with exit; for example, ("cd aa", "mkdir d") yields four
		// lines.
		StringBuilder cmdFile = new StringBuilder("@echo off"+getLineSeparator());

		String separator = getLineSeparator();
		for (String cmd : command) {
			cmdFile.append(cmd).append(separator);
		}
		cmdFile.append("exit");
		log.info(cmdFile.toString());
		FileUtil.save(file.getAbsolutePath(), cmdFile.toString());
		try {
			Process process = Runtime.getRuntime().exec(
					file.getAbsolutePath());
			ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
			Thread errorReader = readErrorStream(process, errorOutput);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			try {
				// 读空标准输出
				while (bufferedReader.readLine() != null) {
				}
			} catch (IOException e1) {
				throw e1;
			}
			bufferedReader.close();
			process.waitFor();
			if (process.exitValue() != 0) {
				errorReader.join();
				BufferedInputStream bis = new BufferedInputStream(
						new ByteArrayInputStream(errorOutput.toByteArray()));
				byte[] b = new byte[1024];
				try {
					String error = "";
					int length;
					while ((length = bis.read(b)) != -1) {
						error = error.concat(new String(b, 0, length, "GBK"));
						b = new byte[1024];
					}
					if (!StringUtil.isEmpty(error)) {
						System.err.println(error);
						log.error("execute error:" + error);
					}
				} catch (IOException e) {
					throw e;
				}
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on every exit from the try block, including the early return false and rethrown
			// exceptions, so the temporary script is removed in all cases.
			file.delete();
		}
		return true;
	}

	/**
	 * 获取文件路径分隔符
	 * 
	 * @return 文件路径分隔符
	 */
	public static String getFileSeparator() {
		return System.getProperty("file.separator");
	}

	/**
	 * 获取系统分隔符
	 * 
	 * @return 系统分隔符
	 */
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * 获取系统临时目录
	 * 
	 * @return 系统临时目录
	 */
	public static String getSystemTempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * 判断端口是否被占用
	 * 
	 * @param host
	 *            需要测试的主机
	 * @param port
	 *            需要测试的端口
	 * @return true表示占用，false表示没被占用
	 */
	public static boolean isPortUsing(String host, String port) {
		// A port counts as in use only when a TCP connection succeeds. Refused connections and
		// unresolvable hosts raise IOException and leave false, while a non-numeric port makes
		// parseInt throw an uncaught NumberFormatException.
		boolean flag = false;
		try {
			InetAddress theAddress = InetAddress.getByName(host);
			Socket socket = new Socket(theAddress, Integer.parseInt(port));
			socket.close();
			flag = true;
		} catch (IOException e) {
		}
		return flag;
	}

	/**
	 * 判断是否Windows平台
	 * 
	 * @return 是Winodws平台返回true，否则返回false
	 */
	@Deprecated
	public static boolean isWindows() {
		if (getOSType() == OS_TYPE_WINDOWS)
			return true;
		return false;
	}

	/**
	 * 判断是否Linux平台
	 * 
	 * @return 是Linux平台返回true，否则返回false
	 */
	@Deprecated
	public static boolean isLinux() {
		if (getOSType() == OS_TYPE_LINUX)
			return true;
		return false;
	}

	@Deprecated
	public static int getOSType() {
		// Read fresh on each call and lower-cased, so "Windows 10" maps to OS_TYPE_WINDOWS and any
		// letter case of linux matches; every other system name throws.
		String osname = System.getProperty("os.name").toLowerCase();
		if (osname.startsWith("windows"))
			return OS_TYPE_WINDOWS;
		if (osname.startsWith("linux"))
			return OS_TYPE_LINUX;
		throw new RuntimeException("未知操作系统");
	}

	public static final int OS_TYPE_WINDOWS = 1;
	public static final int OS_TYPE_LINUX = 2;

	/**
	 * When a security manager denies the read, a note goes to standard error and null is returned;
	 * isOSNameMatch then gives false, leaving both OS flags false.
	 */
	private static String getSystemProperty(String property) {
		try {
			return System.getProperty(property);
		} catch (SecurityException ex) {
			System.err
					.println("Caught a SecurityException reading the system property '"
							+ property
							+ "'; the SystemUtils property value will default to null.");
		}
		return null;
	}

	/**
	 * Collects the child's standard error on a daemon thread, so that a full pipe cannot stop the
	 * child while its standard output is drained; the stream is closed when it ends.
	 */
	private static Thread readErrorStream(final Process process,
			final ByteArrayOutputStream errorOutput) {
		Thread errorReader = new Thread() {
			public void run() {
				try (InputStream errorStream = process.getErrorStream()) {
					IOUtils.copy(errorStream, errorOutput);
				} catch (IOException e) {
				}
			}
		};
		errorReader.setDaemon(true);
		errorReader.start();
		return errorReader;
	}

	private static boolean getOSMatchesName(String osNamePrefix) {
		return isOSNameMatch(OS_NAME, osNamePrefix);
	}

	/**
	 * This is a case-sensitive prefix test, and null gives false; for example, "Windows 10"
	 * matches "Windows", but a name such as "linux" matches neither prefix that IS_OS_LINUX tries.
	 */
	static boolean isOSNameMatch(String osName, String osNamePrefix) {
		if (osName == null) {
			return false;
		} else {
			return osName.startsWith(osNamePrefix);
		}
	}
}
