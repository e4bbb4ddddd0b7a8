package Comm_3761;

/**
 * 通信传递过来的参数
 */
public class HXFramePara {
    /**
     * communication fills only the fields from TermiAddr through TermiEC. The rest stay null or 0.
     */
    public String TermiAddr; //表地址
    public String TermiAFN; //大类
    public String TermiFN; //小类
    public String TermiPN; //PN值
    public String TermiDATA; //下发数据
    public String TermiPWD; //密码
    public String TermiCMD; //指令描述
    public String TermiSEQ; //发解标志位
    public String TermiTP; //时间戳
    public String TermiEC; //启动站事件标志
    public String DT; //抄读数据类型（抄读单个费率块之用
    public int SleepT; //串口休息时间
    public int WaitT; //wait time
    public String TermiDensity;//密度
    public String TermiTimeMark;//时标
    public String TermiPoint;//比较点

    public String SendFrame;

    public String ErrTxt; //异常值
}
