/*
 * Computes a CRC-16 over a password's UTF-8 bytes: each byte is XORed into the register and then
 * shifted out bit by bit with the 0xA001 polynomial, and the result is returned as two bytes.
 */
package cn.rallatra.helper.common;

import java.nio.charset.StandardCharsets;

public class PasswordUtil {
    /**
     * 计算密码的 CRC-16 (多项式 0xA001，初值 0xFFFF)，高字节在前
     */
    public static byte[] PasswordCRC(String password) {
        int i, j;
        int current;
        int CRC_Register = 0xffff;
        byte[] CRC = new byte[2];
        // Null or empty input returns two zero bytes, not the register's starting value.
        if (password == null || "".equals(password)) {
            return CRC;
        }
        byte[] data = password.getBytes(StandardCharsets.UTF_8);

        for (i = 0; i < data.length; i++) {
            current = data[i] & 0xff;
            CRC_Register ^= current;
            for (j = 0; j < 8; j++) {
                if ((CRC_Register & 1) == 1) {
                    CRC_Register = (CRC_Register >> 1) ^ 0xA001;
                } else {
                    CRC_Register >>= 1;
                }
            }
        }
        // The register is split high byte first, so 0x1234 gives {0x12, 0x34}.
        CRC[0] = (byte) ((CRC_Register >> 8) & 0x00ff);
        CRC[1] = (byte) (CRC_Register & 0x00ff);
        return CRC;
    }
}
