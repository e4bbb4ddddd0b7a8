/*
 * Sends a request frame over RF and turns the reply into a hex string for an ICallbackres.
 * communication copies the request bean into an HXFramePara, has GW376_1Frame encode it, and
 * passes the bytes to CommRF.getData; transport errors go straight to failed. Reply bytes go to
 * handleResData, which checks each record with CheckSumFrame. It then either reads a confirm code
 * or joins the data units of chained frames.
 */
package Comm_3761;

import android.content.Context;
import android.util.Log;

import cn.renbevex.serial.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetDataForPara {

    private Context context = null;

    public GetDataForPara(Context context) {
        this.context = context;
    }

    /**
     * 通信：RF
     *
     * @param parametersBean_3761  数据区标识AFN、FN、PN参数，以及描述信息、数据
     */
    public void communication(final DataParametersBean_3761 parametersBean_3761, final ICallbackres iCallbackres) {
        HXFramePara framePara = new HXFramePara();
        final CommRF comm = new CommRF(context);
        framePara.TermiAddr = parametersBean_3761.getAddr();
        framePara.TermiAFN = parametersBean_3761.getAfn();
        framePara.TermiFN = parametersBean_3761.getFn();
        // An empty PN is sent as "0"; a null PN does not equal "" and is passed on unchanged.
        if ("".equals(parametersBean_3761.getPn())) {
            framePara.TermiPN = "0";
        } else {
            framePara.TermiPN = parametersBean_3761.getPn();
        }
        framePara.TermiDATA = parametersBean_3761.getData();
        framePara.TermiPWD = Analysis.resverstr(parametersBean_3761.getPwd());
        framePara.TermiCMD = parametersBean_3761.getCmd();
        framePara.TermiSEQ = parametersBean_3761.getSeq();
        framePara.TermiTP = parametersBean_3761.getTp();
        framePara.TermiEC = parametersBean_3761.getEc();
        GW376_1Frame frame = new GW376_1Frame();
        byte[] sndByt = frame.BuildTermiFrame(framePara);
        // succeed receives a bean from CommRF that shadows the outer parametersBean_3761, and that
        // bean's AFN and FN decide how handleResData splits the reply.
        comm.getData(sndByt, parametersBean_3761, new AbsCallback() {
            @Override
            public void failed(String err) {
                iCallbackres.failed(err);
            }

            @Override
            public void succeed(byte[] res, DataParametersBean_3761 parametersBean_3761) {
                handleResData(res, iCallbackres, parametersBean_3761);
            }
        });
    }

    /**
     * 校验返回的Data
     */
    private static boolean CheckSumFrame(byte[] returnBytes) {
        // Null or too-short input throws inside the try, so the method returns the initial false
        // instead of throwing.
        boolean boolResult = false;
        int i, iSUM;
        byte SUMReturnByte;
        iSUM = 0;

        try {
            // Sums from index 6 up to, but not including, the checksum byte at length-2. Signed
            // addition still matches an unsigned sum modulo 256: 0x80 + 0x90 gives -128 + -112 =
            // -240, whose low byte 0x10 equals 0x110 mod 256.
            for (i = 6; i < returnBytes.length - 2; i++) {
                iSUM = iSUM + returnBytes[i];
            }
            SUMReturnByte = returnBytes[returnBytes.length - 2];
            if ((byte) iSUM == SUMReturnByte) {
                boolResult = true;
            } else {
                boolResult = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boolResult;
    }


    private void handleResData(final byte[] recByt, final ICallbackres iCallbackres, final DataParametersBean_3761 parametersBean_3761) {
        GW376_1Frame frame = new GW376_1Frame();
        String recstr = "";
        try {
            List<byte[]> byteList = new ArrayList<>();
            // These two requests carry fixed-size records, and integer division drops any tail: 50
            // bytes give two 24-byte records. An empty reply leaves byteList empty and ends in
            // succeed with an empty string.
            if ("0A".equals(parametersBean_3761.getAfn()) && "89".equals(parametersBean_3761.getFn())) {
                for (int index = 0; index < recByt.length / 24; index++) {
                    byteList.add(Arrays.copyOfRange(recByt, 24 * index, 24 + 24 * index));
                }
            } else if ("0A".equals(parametersBean_3761.getAfn()) && "198".equals(parametersBean_3761.getFn())) {
                for (int index = 0; index < recByt.length / 25; index++) {
                    byteList.add(Arrays.copyOfRange(recByt, 25 * index, 25 + 25 * index));
                }
            } else {
                byteList.add(recByt);
            }
            for (byte[] recByte : byteList) {
                // One bad checksum fails the whole reply, even after earlier records were already
                // appended to recstr.
                boolean checksum = CheckSumFrame(recByte);
                if (!checksum) {
                    iCallbackres.failed(context.getString(R.string.wrong_frame));
                    return;
                }
                if (recByte[0] != 0x68 || recByte[recByte.length - 1] != 0x16) {
                    continue;
                }
                // Byte 12 holds the AFN. A zero AFN is a confirm/deny reply read from byte 16, and
                // parsing ends here without reaching the final succeed(recstr).
                if (recByte[12] == 0) {
                    if (recByte[16] == 0x01) {
                        iCallbackres.succeed(context.getString(R.string.success));
                    } else if (recByte[16] == 0x02) {
                        iCallbackres.failed(context.getString(R.string.failed));
                    }
                    return;
                } else {
                    String Recdata = "";
                    int i = 0;
                    // Walks frames chained back to back in one record, stopping at the first byte
                    // that is not 0x68.
                    while (i < recByte.length) {
                        if ((recByte[i] & 0xff) != 0x68) {
                            break;
                        }
                        if (i + 18 > recByte.length) {
                            iCallbackres.failed(context.getString(R.string.parsing_exception));
                            return;
                        }
                        if ((recByte[i] & 0xff) == 0x68) {
                            String lengthHex = Integer.toHexString(recByte[i + 2] & 0xff) + DecimalConversion.padLeft1(Integer.toHexString(recByte[i + 1] & 0xff), 2, "0");

                            String lengthBits = DecimalConversion.hex16tobin(lengthHex);
                            // Dropping the last two binary digits divides the length field by 4;
                            // subtracting the control, address, AFN, SEQ and data-identifier bytes
                            // then leaves the data unit. For example, length bytes 0x4A 0x00 give
                            // 74 / 4 = 18, so dlen is 6.
                            int dlen = (Integer.parseInt(lengthBits.substring(0, lengthBits.length() - 2), 2)) - 12; //减去固定的12个字节
                            // Each frame is dlen plus 20 bytes (18 header, CS, 0x16), so dlen 6 at
                            // i = 0 puts the next frame at 26.
                            int pot = dlen + i + 20; //数组下一帧位置
                            if (dlen <= 0) {
                                iCallbackres.failed(context.getString(R.string.no_data));
                                return;
                            }
                            if (pot > recByte.length) {
                                iCallbackres.failed(context.getString(R.string.parsing_exception));
                                return;
                            }
                            Recdata = "";
                            for (int j = i + 18; j < dlen + i + 18; j++) {
                                Recdata += frame.padLeft(Integer.toHexString(recByte[j] & 0xff), 2, '0');
                            }
                            // Characters 1 and 2 are bits 6 and 5 of the SEQ byte at i+13. "00"
                            // and "10" mark a frame with more to follow, so the walk goes on; any
                            // other pair appends and stops.
                            String firFin = frame.padLeft(Integer.toBinaryString(recByte[i + 13] & 0xff), 8, '0').substring(1, 3);
                            if ("00".equals(firFin)) {
                                // When the AFN byte is 0x0e, each continuing frame's data ends in
                                // ";", while the closing frame gets none.
                                if ("0e".equals(frame.padLeft(Integer.toHexString(recByte[i + 12] & 0xff), 2, '0'))) {
                                    recstr += Recdata + ";";
                                } else {
                                    recstr += Recdata;
                                }
                            } else {
                                if ("10".equals(firFin)) {
                                    if ("0e".equals(frame.padLeft(Integer.toHexString(recByte[i + 12] & 0xff), 2, '0'))) {
                                        recstr += Recdata + ";";
                                    } else {
                                        recstr += Recdata;
                                    }
                                } else {
                                    recstr += Recdata;
                                    break;
                                }
                            }
                            i = pot;
                        }
                        Log.e("加入分帧标识：", "" + recstr);
                    }
                }
            }
        } catch (Exception E) {
            iCallbackres.failed(context.getString(R.string.parsing_exception));
            return;
        }
        iCallbackres.succeed(recstr);
    }
}
