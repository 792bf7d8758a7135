/*
 * Holds the installation's environment settings as one static, process-wide string map. The map is
 * filled either from an XML file whose root holds Property elements (a name attribute plus trimmed
 * text) or by swapping in a caller's map wholesale. Getters either return a key directly or derive
 * values from it: service ports are PortPrefix plus a two-digit suffix, install directories sit
 * under BasePath, and the JDBC driver and URL depend on database.type. saveConfiguration writes
 * the settings back in the same Property format, so the file can be reloaded by
 * initConfiguration(File). One of the init methods must run first: a missing BasePath or
 * database.type makes the getters built on them throw.
 */
package info.dravedor.cfg;

import core.util.Dom4jUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Configuration {

    private static Logger log = Logger.getLogger(Configuration.class);

    /**
     * ConcurrentHashMap rejects null keys and values, so a Property without a name attribute, or
     * setPortPrefix(null), throws NullPointerException; after initConfiguration(Map), these rules
     * are those of the caller's map.
     */
    private static Map<String, String> propertys = new ConcurrentHashMap<String, String>();

    /**
     * 初始化系统配置
     * 
     * @param config
     *            配置文件
     */
    public static void initConfiguration(File config) {
        try {
            log.info("解析配置文件【" + config.getAbsolutePath() + "】");
            Document document = Dom4jUtil.loadDocument(config);
            Element environmentConfiguration = document.getRootElement();
            // Only direct children named Property are read. Entries are merged into the existing
            // map without clearing it, so earlier keys survive and a repeated name keeps its last
            // value.
            List<Element> propertyList = environmentConfiguration
                    .elements("Property");
            for (Element property : propertyList) {
                String name = property.attributeValue("name");
                String value = property.getTextTrim();
                // Only database.type is validated. An unsupported value aborts the load with a
                // RuntimeException, but properties put earlier in the loop stay in the map.
                if ("database.type".equals(name)) {
                    if (!supportDatabase(value)) {
                        throw new RuntimeException(
                                "不支持的数据库类型:" + value);
                    }
                }
                propertys.put(name, value);
            }
        } catch (Exception e) {
            log.error("初始化配置错误", e);
            throw new RuntimeException("初始化配置失败", e);
        }
    }

    /**
     * 初始化系统配置
     * 
     * @param parameters
     *            系统配置
     */
    public static void initConfiguration(Map<String, String> parameters) {
        // Replaces the map reference, so later setters write straight into the caller's map and
        // all getters read from it.
        propertys = parameters;
    }

    /**
     * 判断设置的数据库是否支持
     * 
     * @param databaseType
     * @return 支持返回true，否则返回false
     */
    private static boolean supportDatabase(String databaseType) {
        try {
            // Any exception from valueOf, including one for a null or unknown name, is caught and
            // reported as unsupported.
            if (DatabaseType.valueOf(databaseType) != null)
                return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取项目主目录（项目安装后所在的目录）
     * 
     * @return 项目主目录
     */
    public static String getBasePath() {
        // A relative BasePath is resolved against the process working directory; a missing key
        // makes new File(null) throw NullPointerException.
        return new File(propertys.get("BasePath")).getAbsolutePath();
    }

    /**
     * 获取项目端口前缀
     * 
     * @return 项目端口前缀
     */
    public static String getPortPrefix() {
        return propertys.get("PortPrefix");
    }

    /**
     * 设置端口前缀
     * 
     * @param portPrefix
     *            端口前缀
     */
    public static void setPortPrefix(String portPrefix) {
        propertys.put("PortPrefix", portPrefix);
    }

    /**
     * 获取数据库类型
     * 
     * @return 数据库类型
     * @see info.dravedor.cfg.DatabaseType
     * @deprecated 废弃的方法，请采用getDatabaseType2()方法
     */
    @Deprecated
    public static String getDatabaseType() {
        return propertys.get("database.type");
    }

    /**
     * @return 数据库类型
     */
    public static DatabaseType getDatabaseType2() {
        // Fails when database.type is missing or names no DatabaseType, unlike getDatabaseType,
        // which returns the raw string or null.
        return DatabaseType.valueOf(propertys.get("database.type"));
    }

    /**
     * 设置数据库主机
     * 
     * @param databaseHost
     *            数据库主机
     */
    public static void setDatabaseHost(String databaseHost) {
        propertys.put("database.host", databaseHost);
    }

    /**
     * 获取数据库名
     * 
     * @return 数据库名
     */
    public static String getDatabaseName() {
        return propertys.get("database.name");
    }

    /**
     * 获取数据库驱动类名（不支持的数据库类型返回null）
     * 
     * @return 数据库驱动类名
     */
    public static String getDatabaseDriveClass() {
        // Inner and MySQL share the MySQL driver, SQLServer gets its own driver, and any other
        // supported type falls through to null.
        if (DatabaseType.valueOf(getDatabaseType()) == DatabaseType.Inner
                || DatabaseType.valueOf(getDatabaseType()) == DatabaseType.MySQL) {
            return "com.mysql.jdbc.Driver";
        }
        else if (DatabaseType.valueOf(getDatabaseType()) == DatabaseType.SQLServer) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        return null;
    }

    /**
     * 获取数据库连接地址
     * 
     * @return 数据库连接地址
     * @see info.dravedor.cfg.DatabaseType
     */
    public static String getDatabaseURL() {
        if (DatabaseType.Inner == getDatabaseType2() || DatabaseType.MySQL == getDatabaseType2())
            return "jdbc:mysql://" + getDatabaseHost() + ":" + getDatabasePort()
                    + "/" + getDatabaseName();
        else if (DatabaseType.SQLServer == getDatabaseType2())
            return "jdbc:sqlserver://" + getDatabaseHost() + ":" + getDatabasePort()
                    + ";DatabaseName=" + getDatabaseName();
        else
            throw new RuntimeException("获取DatabaseURL失败");
    }

    /**
     * 获取数据库服务器地址
     * 
     * @return 数据库服务器地址
     * 
     * @see info.dravedor.cfg.DatabaseType
     */
    public static String getDatabaseHost() {
        return propertys.get("database.host");
    }

    /**
     * 获取数据库连接用户名
     * 
     * @return 用户名
     * 
     * @see info.dravedor.cfg.DatabaseType
     */
    public static String getDatabaseUserName() {
        return propertys.get("database.username");
    }

    /**
     * 获取数据库连接密码
     * 
     * @return 密码
     * 
     * @see info.dravedor.cfg.DatabaseType
     */
    public static String getDatabasePassword() {
        return propertys.get("database.password");
    }

    /**
     * 获取数据库端口号
     * 
     * @return 数据库端口号
     * 
     * @see info.dravedor.cfg.DatabaseType
     */
    public static String getDatabasePort() {
        // The Inner database ignores any stored database.port and uses suffix 00 of the prefix;
        // for example, prefix 81 gives 8100.
        if (DatabaseType.valueOf(getDatabaseType()) == DatabaseType.Inner) {
            return getPortPrefix() + "00";
        }
        return propertys.get("database.port");
    }

    /**
     * 获取远程主机地址
     * 
     * @return 远程主机地址
     */
    public static String getRemoteHost() {
        return propertys.get("RemoteHost");
    }

    /**
     * 设置远程服务器地址
     * 
     * @param remoteHost
     *            远程服务器地址
     */
    public static void setRemoteHost(String remoteHost) {
        propertys.put("RemoteHost", remoteHost);
    }

    /**
     * 获取Tomcat服务器端口
     * 
     * @return Tomcat服务器端口
     */
    public static String getTomcatPort() {
        // Ports are plain string concatenation of the prefix and a fixed suffix, 00 to 09 across
        // this class; prefix 81 gives 8101 here. A null prefix yields "null01", since nothing is
        // validated.
        return getPortPrefix() + "01";
    }

    /**
     * 获取Tomcat调试端口
     * 
     * @return Tomcat调试端口
     */
    public static String getTomcatDebugPort() {
        return getPortPrefix() + "02";
    }

    /**
     * 获取Tomcat服务器端口
     * 
     * @return Tomcat服务器端口
     */
    public static String getTomcatServerPort() {
        return getPortPrefix() + "03";
    }

    /**
     * 获取Tomcat AJP端口
     * 
     * @return Tomcat AJP端口
     */
    public static String getTomcatAJPPort() {
        return getPortPrefix() + "04";
    }

    /**
     * 获取Tomcat 重定向端口
     * 
     * @return Tomcat重定向端口
     */
    public static String getTomcatRedirectPort() {
        return getPortPrefix() + "05";
    }

    /**
     * 获取Apache服务器端口
     * 
     * @return Apache服务器端口
     */
    public static String getWebServerPort() {
        return getPortPrefix() + "06";
    }

    /**
     * 获取报表设计器端口
     * 
     * @return 报表设计器端口
     */
    public static String getDesignerPort() {
        return getPortPrefix() + "07";
    }

    /**
     * 获取工企ERP的URL访问地址（前缀为http://）
     * 
     * @return 工企ERPURL
     */
    public static String getERPURL() {
        return "http://" + getRemoteHost() + ":" + getERPPort();
    }

    /**
     * 获取报表设计器URL
     * 
     * @return 报表设计器URL
     */
    public static String getDesignerURL() {
        return "http://" + getRemoteHost() + ":" + getDesignerPort();
    }

    /**
     * 获取工企ERP服务端口号
     * 
     * @return ERP服务端口号
     */
    public static String getERPPort() {
        return getPortPrefix() + "08";
    }

    /**
     * 获取Java家目录
     * 
     * @return Java家目录
     */
    public static String getJavaHome() {
        // The JDK directory is expected at BasePath/Java/jdk.
        return new File(getBasePath(), "Java/jdk").getAbsolutePath();
    }

    /**
     * 获取MySQL家目录
     * 
     * @return MySQL家目录
     */
    public static String getMySQLHome() {
        // Only the Inner database has a MySQL directory under BasePath; for every other type the
        // result is an empty string.
        if (DatabaseType.valueOf(getDatabaseType()) == DatabaseType.Inner) {
            return new File(getBasePath(), "MySQL").getAbsolutePath();
        }
        return "";
    }

    /**
     * 获取MySQL服务名
     * 
     * @return MySQL服务名
     */
    public static String getMySQLServiceName() {
        // Service names carry the port prefix, so installations with different prefixes get
        // different names, for example MySQL-81.
        return "MySQL-" + getPortPrefix();
    }

    /**
     * 获取Tomcat用户名
     * 
     * @return Tomcat用户名
     */
    public static String getTomcatUserName() {
        return propertys.get("tomcat.username");
    }

    /**
     * 获取Tomcat密码
     * 
     * @return Tomcat密码
     */
    public static String getTomcatPassword() {
        return propertys.get("tomcat.password");
    }

    /**
     * 获取Tomcat家目录
     * 
     * @return Tomcat家目录
     */
    public static String getTomcatHome() {
        return new File(getBasePath(), "Tomcat").getAbsolutePath();
    }

    /**
     * 获取Tomcat服务名
     * 
     * @return Tomcat服务名
     */
    public static String getTomcatServiceName() {
        return "Tomcat-" + getPortPrefix();
    }

    /**
     * 获取Apache家目录
     * 
     * @return Apache家目录
     */
    public static String getWebServerHome() {
        return new File(getBasePath(), "Apache").getAbsolutePath();
    }

    /**
     * 获取工企ERP系统管理员邮箱
     * 
     * @return 系统管理员邮箱
     */
    public static String getAdminEmail() {
        return propertys.get("adminEmail");
    }

    /**
     * 获取RMI端口
     * 
     * @return 返回RMI端口
     */
    public static String getRMIPort() {
        return getPortPrefix() + "09";
    }

    /**
     * 获取RMI服务器地址
     * 
     * @return 返回RMI服务器地址
     */
    public static String getRMIHost() {
        // Fixed loopback address; no property affects it.
        return "127.0.0.1";
    }

    /**
     * 获取Apache服务名
     * 
     * @return Apache服务名
     */
    public static String getWebServiceName() {
        return "Apache-" + getPortPrefix();
    }

    /**
     * 获取工企ERP系统版本
     * 
     * @return 版本号
     */
    public static String getSystemType() {
        return propertys.get("SystemType");
    }

    /**
     * 获取报表格式
     * 
     * @return 报表格式
     */
    public static String getFlashType() {
        return propertys.get("FlashType");
    }

    /**
     * 判断是否根据精简版安装包，不包含apache,java,mysql,tomcat四个目录，如果包含，返回false，否则返回true
     * 
     * @return 根据精简版安装包返回true, 否则返回false
     */
    public static boolean isMiniInstall() {
        // Only the exact value "mini" counts, so a missing key or any other value gives false.
        return "mini".equals(propertys.get("InstallMode"));
    }

    /**
     * 获取配置文件conf目录
     * 
     * @return conf目录
     */
    public static File getConfDirectory() {
        return new File(getBasePath(), "conf");
    }

    /**
     * 保存配置文件
     */
    public static void saveConfiguration() {
        // The file written is BasePath/conf/environment.cfg, the layout that
        // initConfiguration(File) parses. A failure is logged with its cause, but the thrown
        // RuntimeException does not carry it.
        File config = new File(getConfDirectory(), "environment.cfg");
        try {
            Document doc = DocumentHelper.createDocument();
            Element root = doc.addElement("environment-configuration");
            addProperty(root, "BasePath", getBasePath());
            addProperty(root, "PortPrefix", getPortPrefix());
            // The getters run in order inside the try block, so a missing BasePath or
            // database.type aborts the save before anything is written.
            addProperty(root, "database.type", getDatabaseType());
            addProperty(root, "database.host", getDatabaseHost());
            // For Inner the stored port is left empty, because getDatabasePort derives that port
            // from PortPrefix rather than reading database.port.
            if (getDatabaseType2() != DatabaseType.Inner)
                addProperty(root, "database.port", getDatabasePort());
            else
                addProperty(root, "database.port", "");
            addProperty(root, "database.name", getDatabaseName());
            addProperty(root, "database.username", getDatabaseUserName());
            addProperty(root, "database.password", getDatabasePassword());
            addProperty(root, "tomcat.username", getTomcatUserName());
            addProperty(root, "tomcat.password", getTomcatPassword());
            addProperty(root, "RemoteHost", getRemoteHost());
            addProperty(root, "adminEmail", getAdminEmail());
            addProperty(root, "SystemType", getSystemType());
            addProperty(root, "FlashType", getFlashType());
            // InstallMode is written only for a mini install; when it is absent on reload,
            // isMiniInstall reads that as false.
            if (isMiniInstall())
                addProperty(root, "InstallMode", "mini");
            Dom4jUtil.saveDocument(config.getAbsolutePath(), doc);
        } catch (Exception e) {
            log.error("保存配置文件失败", e);
            throw new RuntimeException("保存配置文件失败");
        }
    }

    private static void addProperty(Element parent, String name, String value) {
        Element property = parent.addElement("Property");
        property.addAttribute("name", name);
        property.setText(value);
    }

    /**
     * 保存系统配置
     * 
     * @throws Exception
     */
    public static void serializable() throws Exception {
        // 将参数写入到配置文件中
        Document document = DocumentHelper.createDocument();
        // Writes a smaller set of keys than saveConfiguration, to the same conf/environment.cfg
        // path. It has no Inner database port, Tomcat credentials, admin email, SystemType or
        // FlashType, and failures propagate as checked exceptions instead of being wrapped.
        Element root = document.addElement("environment-configuration");
        Element BasePathElement = root.addElement("Property");
        BasePathElement.addAttribute("name", "BasePath");
        BasePathElement.setText(getBasePath());

        Element PortPrefixElement = root.addElement("Property");
        PortPrefixElement.addAttribute("name", "PortPrefix");
        PortPrefixElement.setText(getPortPrefix());

        Element databaseTypeElement = root.addElement("Property");
        databaseTypeElement.addAttribute("name", "database.type");
        databaseTypeElement.setText(getDatabaseType());

        // valueOf throws here when database.type is missing or unknown, so nothing is saved in
        // that case.
        if (DatabaseType.valueOf(getDatabaseType()) == DatabaseType.Inner) {
            // 如果为内置数据库，则使用host
            Element databaseHostElement = root.addElement("Property");
            databaseHostElement.addAttribute("name", "database.host");
            databaseHostElement.setText(getDatabaseHost());

            Element databaseNameElement = root.addElement("Property");
            databaseNameElement.addAttribute("name", "database.name");
            databaseNameElement.setText(getDatabaseName());
        }
        else {
            // 数据库为其他数据库产品的时候，直接使用URL
            Element databaseUrlElement = root.addElement("Property");
            // Non-Inner databases get a database.url property, plus the host, port and name that
            // getDatabaseURL is built from when the file is loaded again.
            databaseUrlElement.addAttribute("name", "database.url");
            databaseUrlElement.setText(getDatabaseURL());
            addProperty(root, "database.host", getDatabaseHost());
            addProperty(root, "database.port", getDatabasePort());
            addProperty(root, "database.name", getDatabaseName());
        }

        Element databaseUsernameElement = root.addElement("Property");
        databaseUsernameElement.addAttribute("name", "database.username");
        databaseUsernameElement.setText(getDatabaseUserName());

        Element databasePasswordElement = root.addElement("Property");
        databasePasswordElement.addAttribute("name", "database.password");
        databasePasswordElement.setText(getDatabasePassword());

        Element remoteHostElement = root.addElement("Property");
        remoteHostElement.addAttribute("name", "RemoteHost");
        remoteHostElement.setText(getRemoteHost());

        Dom4jUtil.saveDocument(
                new File(getBasePath(), "conf/environment.cfg")
                        .getAbsolutePath(),
                document);
    }
}
