/*
 * Holds only compile-time constants: string keys, a password string, a host and port, collector
 * selector strings, a broadcast value and a home-item key. As static final strings and ints, they
 * are inlined into the classes that use them, so changing one means recompiling those classes.
 */
package Comm_3761;

public class Constant {
    //存储多达数据的key
    public static final String METER_KEY = "METERS";
    public static final String METER_ITEM = "METER_ITEM";
    public static final String METER_JSON_KEY = "METER_DATA_JSON";

    public static final int APN_LENGTH = 64;
    public static final String PASSWORD = "67890000000000000000000000000000";//密码
    public static final String HOST = "203.0.113.254";//IP地址
    public static final int PORT = 1000;//端口号

    public static final String ALL_COLLECTOR = "all";//所有集中器
    public static final String MASTER_COLLECTOR = "master";//主节点
    public static final String COLLECTOR_NO = "cno";//集中器编号
    public static final String METER_PN = "pn";//表计的点数

    public static final String BROADCAST = "FFFFFFFF";

    public static final String HOME_ITEM = "HOME_ITEM";
}
