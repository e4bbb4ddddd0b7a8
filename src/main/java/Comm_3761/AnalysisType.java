/*
 * Holder with two public strings and two public ints and no behaviour.
 */
package Comm_3761;

public class AnalysisType {
    public String DataType;
    public int DataLength;
    public int optType;
    public String Data;
}
