package cn.renbevex.serial.protocol.dlms.services;

/**
 * The DLMS server for the maker's own meters (protocol 7); its session ends the same way.
 */
public class CommServerHXDlmsII extends CommServerDlmsII {
}
