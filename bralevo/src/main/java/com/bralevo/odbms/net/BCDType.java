package com.bralevo.odbms.net;

import java.util.Arrays;

/**
 * A value object representing a BCD (binary-coded decimal) type. A BCD value is represented as ten bytes.
 */
public final class BCDType {

    /**
     * All ten bytes are zero: positive sign, exponent 0, all digits 0.
     */
    public static final BCDType ZERO = new BCDType();

    /**
     * Ten bytes. Byte 0 holds the sign in bit 0x80 and a 7-bit exponent, with 0x40 marking a
     * negative exponent. Bytes 1 to 9 hold 18 digits, two per byte, high nibble first.
     */
    private byte[] _bytes;

    public BCDType() {
        this._bytes = new byte[10];
    }

    /**
     * Create a new BCD for a given String <code>bcd</code> representation. "+1", "-1", etc.
     */
    public BCDType(final String bcd) {
        super();
        if(bcd == null || bcd.length() == 0) {
            throw new NumberFormatException(bcd);
        }
        this._bytes = BCDType.toBytes(bcd);
    }

    public BCDType(final byte[] bytes) {
        super();
        if(bytes == null || bytes.length != 10) {
            throw new IllegalArgumentException();
        }
        // The array is kept as passed, not copied.
        this._bytes = bytes;
    }

    /**
     * Get the byte[] representation of this BCD.
     */
    public byte[] getBytes() {
        return this._bytes;
    }

    /**
     * Get the String representation of this BCD.
     */
    @Override
    public String toString() {
        return BCDType.toString(this._bytes);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object arg) {
        if(this==arg) {
            return true;
        } else if(arg instanceof BCDType) {
            return Arrays.equals(this._bytes, ((BCDType) arg)._bytes);
        } else {
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this._bytes);
    }

    private static String toString(final byte[] bcd) {
        // get the exponent; bit 0x40 marks a negative exponent
        byte exp = (byte) (0x7F & bcd[0]);
        if((0x40 & bcd[0]) != 0) {
            exp |= 0x80;
        }

        // get the digits string
        StringBuffer digits = new StringBuffer();
        digits.append((bcd[0]&0x80)==0 ? '+' : '-');
        for(int i=1; i<bcd.length; i++) {
            digits.append(0x0F&(bcd[i]>>4));
            digits.append( 0x0F&(bcd[i]) );
        }
        digits.append('E');
        // Only positive exponents get a '+'. A zero exponent prints as "E0".
        if(exp > 0) {
            digits.append('+');
        }
        digits.append(exp);
        return digits.toString();
    }

    private static byte[] toBytes(final String bcd) {
        final byte[] bcdValue = new byte[10];

        // set the sign
        bcdValue[0] = (byte) (bcd.charAt(0)=='-' ? 0x80 : 0x00);

        // Skips a leading sign character so that indexing starts at the first digit.
        int smart = (bcd.charAt(0)=='-' || bcd.charAt(0)=='+') ? 1 : 0;
        if(!Character.isDigit(bcd.charAt(smart))) {
            throw new NumberFormatException(bcd);
        }

        int pos = 1;
        int len = 0;
        // The exponent may be written "+n", "-n" or "n". It is masked to 7 bits, so -2 is stored
        // as 0x7E, and values from -64 to 63 read back unchanged.
        int epos = bcd.indexOf('E');
        if( epos == -1 ) {
            len = bcd.length()-smart;
        } else {
            len = epos-smart;
            if(bcd.charAt(epos+1)=='+') {
                bcdValue[0] |= (0x7F & Integer.parseInt(bcd.substring(epos+2)));
            } else {
                bcdValue[0] |= (0x7F & Integer.parseInt(bcd.substring(epos+1)));
            }
        }

        // 18 digits fill bytes 1 to 9.
        if(len > 18) {
            throw new NumberFormatException(bcd);
        }
        // pack two digits per byte, right-aligned
        for(int i=0; i<len; i++) {
            if(!Character.isDigit(bcd.charAt(i+smart))) {
                throw new NumberFormatException(bcd);
            }
            int digit = Character.getNumericValue(bcd.charAt(i+smart));
            // Digits are packed from byte 1 onward. An odd count puts the first digit in the low
            // nibble of byte 1, e.g. "123" gives 0x01, 0x23, and the remaining bytes stay zero.
            boolean bt2 = (len+i)%2==0;
            bcdValue[pos] |= (byte) (bt2 ? digit<<4 : digit);
            if(!bt2) {
                pos++;
            }
        }
        return bcdValue;
    }

}
