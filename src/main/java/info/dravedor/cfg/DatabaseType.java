/*
 * The database kinds that the database.type setting may name.
 */
package info.dravedor.cfg;

/**
 * 支持的数据库类型
 */
public enum DatabaseType {
    /**
     * 内置数据库（随安装包的MySQL）
     */
    Inner,
    MySQL,
    SQLServer
}
