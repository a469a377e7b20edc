/*
 * Checked exception carrying a numeric token error code; its message comes from TokenError when
 * lookup finds the code, otherwise from the code written in hex.
 */
package by.peltelin.fiscal.hidapi.token;

public class FiscalTokenException extends Exception {
    private static final long serialVersionUID = -1668252658439553374L;

    private int code;
    public FiscalTokenException(int value) {
        super (getErrorMessage(value));
        code = value;
    }

    private static String getErrorMessage(int code) {
        TokenError te = TokenError.lookup(code);

        if ( te != null ) {
            return te.getMessage();
        }

        // For example code 0x9004 gives "Token error [9004] occurred"; Integer.toHexString adds no
        // prefix and shows a negative code in two's-complement form, so -1 becomes ffffffff.
        String hexCode = toHex(code);

        return "Token error [" + hexCode + "] occurred";
    }

   public int getCode() {
	   return code;
   }
    
    private static String toHex(int value) {
        return Integer.toHexString(value);
    }

	/**
	 * Compares only the stored code and ignores the message.
	 */
	public boolean isErrorFor(int code) {
		return this.code == code;
	}


}
