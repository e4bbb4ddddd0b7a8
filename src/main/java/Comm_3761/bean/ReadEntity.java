package Comm_3761.bean;

/**
 * One reading of a meter (item name and value), as kept in MeterDataEntity's lists.
 */
public class ReadEntity extends FreezeBean {
}
