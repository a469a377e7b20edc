/*
 * Parses a DER-encoded X.500 distinguished name into an ordered list of attribute OID and string
 * value pairs, then renders them as comma-separated "NAME=value" text. The constructor runs
 * parseDer. parseDer walks the outer SEQUENCE and each SET with testIfStructure and getLength, and
 * passes each attribute to parseRdn. parseRdn decodes the OID with parseOid and the value with
 * parseAnyString. getName and getReversedName build their strings from the same pairs list on
 * first call and cache them. Malformed input stops parsing silently and keeps the pairs read up to
 * that point.
 */
package by.peltelin.crypto.conscrypt.x500;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AvX500Principal {
	public AvX500Principal(byte[] der) {
		parseDer(der);
	}

	private String name;
	private String reversedName;
	/**
	 * Attributes in the order they appear in the DER; parseRdn appends to it and the two name
	 * builders read it forwards or backwards.
	 */
	private final List<RDN> pairs = new ArrayList<RDN>();

	public String getName()
	{
		if (this.name == null)
		{
			this.name = prepareName();
		}

		return this.name;
	}

	/**
	 * Uses the same pairs as getName with the last-encoded attribute first; e.g. DER order C, O,
	 * CN gives "CN=..., O=..., C=...".
	 */
	public String getReversedName()
	{
		if (this.reversedName == null)
		{
			this.reversedName = prepareRevName();
		}

		return this.reversedName;
	}

	private String prepareName() {
		StringBuilder sb = new StringBuilder();
		for (RDN rdn : this.pairs) {
			if (sb.length() > 0) {
				sb.append(", ");
			}

			sb.append(encode(rdn));
		}
		return sb.toString();
	}

	private String prepareRevName() {
		StringBuilder sb = new StringBuilder();
		for (int i = this.pairs.size() - 1; i >= 0; i--) {
			RDN rdn = this.pairs.get(i);
			if (sb.length() > 0) {
				sb.append(", ");
			}

			sb.append(encode(rdn));
		}
		return sb.toString();
	}

	private String encode(RDN rdn) {

		String oidName = getNameFor(rdn.oid);
		String valueText = getValueFor(rdn.value);

		return oidName + "=" + valueText;
	}

	/**
	 * A value that needs quoting is wrapped in double quotes, with any inner quotes
	 * backslash-escaped; e.g. a"b, c becomes "a\"b, c".
	 */
	private String getValueFor(String value) {

		if (hasSpecialChar(value))
		{
			String escaped = value.replace("\"", "\\\"");
			String quoted = "\"" + escaped + "\"";
			return quoted;
		} else {
			return value;
		}
	}

	/**
	 * True when whitespace starts or ends the value, when two whitespace characters are adjacent,
	 * or when any listed separator appears; e.g. "a b" stays plain, while " a", "a  b" and "x=y"
	 * are quoted. An empty value is never quoted.
	 */
	private static boolean hasSpecialChar(String value)
	{
		if(value.length() == 0){
			return false;
		}
		boolean hasSpace = false;

		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			if (isSpace(c))
			{
				if (hasSpace){
					return true;
				}

				if  ((i == 0) || (i == value.length() - 1)){
					return true;
				}

				hasSpace = true;
			} else {
				hasSpace = false;
			}

			if ((c == ',') || (c == '+') || (c == '=') || (c == '\"') || (c == '\r') || (c == '<') || (c == '>') || (c == '#') || (c == ';'))
			{
				return true;
			}
		}

		return false;
	}

	private static boolean isSpace(char c)
	{
		return (c == ' ') || (c == '\r') || (c == '\t');
	}

	private String getNameFor(String oid) {
		String name = "OID." + oid;
		switch (oid) {
			case "0.9.2342.19200300.100.1.25":
				name = "DC";
				break;
			case "0.9.2342.19200300.100.1.1":
				name = "UID";
				break;
			case "2.5.4.3":
				name = "CN";
				break;
			case "2.5.4.46":
				name = "DNQ";
				break;
			case "2.5.4.6":
				name = "C";
				break;
			case "2.5.4.7":
				name = "L";
				break;
			case "2.5.4.8":
				name = "ST";
				break;
			case "2.5.4.9":
				name = "STREET";
				break;
			case "2.5.4.10":
				name = "O";
				break;
			case "2.5.4.11":
				name = "OU";
				break;
			case "1.2.840.113549.1.9.1":
				name = "EMAILADDRESS";
				break;
			case "2.5.4.44":
				name = "GENERATION";
				break;
			case "2.5.4.42":
				name = "GIVENNAME";
				break;
			case "2.5.4.43":
				name = "INITIALS";
				break;
			case "2.5.4.5":
				name = "SERIALNUMBER";
				break;
			case "2.5.4.4":
				name = "SURNAME";
				break;
			case "2.5.4.12":
				name = "T";
				break;
		}
		return name;
	}

	/**
	 * The outer SEQUENCE's end bounds the loop through max. nextSet records where each SET ends,
	 * and the index jumps there after the SET's first attribute SEQUENCE is parsed, so further
	 * attributes in the same SET are not read.
	 */
	private void parseDer(byte[] der) {
		int ind = 0;

		// Any IOException from the helpers lands in the empty catch below, so no exception reaches
		// the caller and the pairs parsed before the error remain.
		try {
			StructResult res = testIfSequence(der, ind);
			ind = res.nextPos;
			int max = ind + res.length;

			for (; ind < max; ) { //SET level
				if (der.length <= ind + 1) {
					throw new IOException("Not a sequence (Too small)");
				}

				res = testIfSet(der, ind);
				ind = res.nextPos;
				int nextSet = ind + res.length;

				if (res.length > 0) {
					res = testIfSequence(der, ind);
					ind = res.nextPos; //Pos of OID Tag

					if (res.length > 0) {
						parseRdn(der, ind, res.length);
					}

					ind = nextSet; //Next SET
				}
			}
		} catch (IOException e) {

		}
	}

	private void parseRdn(byte[] der, int ind, int length) throws IOException {
		String name = "OBJECT IDENTIFIER";
		if (der[ind] != 6) {
			throw new IOException("Not a " + name + " (bad tag)");
		}
		StructResult lenRes = getLength(der, ind + 1);
		ind = lenRes.nextPos;

		if (lenRes.length <= 0) {
			throw new IOException("Not a " + name + " (bad length)");
		}

		String oid = parseOid(der, ind, lenRes.length);
		String v = parseAnyString(der, ind + lenRes.length);

		RDN pair = new RDN(oid, v);

		pairs.add(pair);
	}

	/**
	 * Reads one tag byte and dispatches on the universal string tag. UTF8, Numeric and Visible
	 * strings are decoded as UTF-8, Printable and IA5 strings byte by byte, and BMP strings as
	 * big-endian UTF-16. Any other tag throws.
	 */
	private String parseAnyString(byte[] der, int ind) throws IOException {
		String name = "ANY STRING";
		String str = null;

		if (ind < 0 || ind >= der.length) {
			throw new IOException("Not a " + name + " (No tag)");
		}

		switch (der[ind++]) {
		case 12: //UTFSTRING
			str = parseUtfString(der, ind);
			break;
		case 19:
			str = parsePrintableString(der, ind);
			break;
		case 22: //IA5String
			str = parseIa5String(der, ind);
			break;
		case 18: //NumericString
			str = parseNumericString(der, ind);
			break;
		case 26: //VisibleString
			str = parseVisibleString(der, ind);
			break;
		case 30: //BMPString
			str = parseBmpString(der, ind);
			break;
		default:
			throw new IOException("Not a " + name + " (bad tag)");
		}

		return str;
	}

	private String parseVisibleString(byte[] der, int ind) throws IOException {
		return parseUtfString(der, ind);
	}

	private String parseNumericString(byte[] der, int ind) throws IOException {
		return parseUtfString(der, ind);
	}

	private String parseBmpString(byte[] der, int ind) throws IOException {
		StructResult lenRes = getLength(der, ind);
		byte[] arr = Arrays.copyOfRange(der, lenRes.nextPos, lenRes.length + lenRes.nextPos);
		// "UnicodeBigUnmarked" is Java's name for big-endian UTF-16 without a byte-order mark, the
		// two-byte layout of a BMPString.
		return new String(arr, "UnicodeBigUnmarked");
	}

	private String parseUtfString(byte[] der, int ind) throws IOException {
		StructResult lenRes = getLength(der, ind);
		byte[] arr = Arrays.copyOfRange(der, lenRes.nextPos, lenRes.length + lenRes.nextPos);
		return new String(arr, "UTF8");
	}

	private String parseIa5String(byte[] der, int ind) throws IOException {
		return parsePrintableString(der, ind);
	}

	/**
	 * Each content byte is cast to a char. getLength has already checked that the declared length
	 * fits in the array, so the loop stays in bounds.
	 */
	private String parsePrintableString(byte[] der, int ind) throws IOException {
		StructResult lenRes = getLength(der, ind);
		StringBuilder sb = new StringBuilder();
		for(int i = lenRes.length, j = lenRes.nextPos; i > 0; i--){
			sb.append((char)der[j++]);
		}
		return sb.toString();
	}

	/**
	 * The first byte packs the first two arcs as 40*X+Y. Each later arc is base-128, with the high
	 * bit set on every byte except its last. E.g. bytes 2A 86 48 give 42/40=1 and 42%40=2, then
	 * (6<<7)+0x48=840, so "1.2.840".
	 */
	private String parseOid(byte[] der, int ind, int length) throws IOException {
		if (length < 2) {
			throw new IOException("Not OID (Too small)");
		}
		if (der.length <= ind + length - 1) {
			throw new IOException("Not OID (Too small)");
		}
		int code = ((int) der[ind]) & 0xFF;

		int l1 = code / 40;
		int l2 = code % 40;

		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(l1));
		sb.append(".");
		sb.append(Integer.toString(l2));

		int l = 0;
		for (int i = length - 1; i > 0; i--) {
			int mask = 0x7F;
			 // Throws when shifting the arc left by 7 would lose high bits, that is, when the arc
			 // would no longer fit in an int.
			 if ( ((l << 7) >> 7) != l) {
                throw new IOException("Not OID (Buf too small)");
             }
			code = ((int) der[++ind]) & 0xFF;
			l <<= 0x7;
			l += code & mask;

			boolean isLast = (code & 0x80) == 0;
			if (isLast) {
				sb.append(".");
				sb.append(Integer.toString(l));
				l = 0;
			}
		}
		return sb.toString();
	}

	/**
	 * The top two bits must mark the universal class, bit 0x20 must mark a constructed encoding,
	 * and the low five bits must equal tag. So SEQUENCE (16) matches byte 0x30 and SET (17)
	 * matches 0x31.
	 */
	private StructResult testIfStructure(byte[] der, int ind, int tag, String name) throws IOException {
		if (ind < 0 || ind >= der.length) {
			throw new IOException("Not a " + name + " (No tag)");
		}

		if (getObjClass(der[ind]) != 0) {
			throw new IOException("Not a " + name + " (Simple type instead)");
		}

		if (!isStructured(der[ind])) {
			throw new IOException("Not a " + name + " (Not a structured)");
		}

		if (getTag(der[ind]) != tag) {
			throw new IOException("Not a " + name + " (Incorrect tag)");
		}

		if (der.length <= ind + 1) {
			throw new IOException("Not a " + name + " (No length)");
		}

		return getLength(der, ind + 1);
	}

	private StructResult testIfSequence(byte[] der, int ind) throws IOException {
		return testIfStructure(der, ind, 16, "SEQUENCE");
	}

	private StructResult testIfSet(byte[] der, int ind) throws IOException {
		return testIfStructure(der, ind, 17, "SET");
	}

	/**
	 * A first byte below 0x80 is the length itself. Bytes 0x81 to 0x84 give the count of
	 * big-endian length bytes that follow; e.g. 82 01 2C gives 300. 0x80 (indefinite length) and
	 * more than four length bytes are rejected. A four-byte value with its top bit set turns
	 * negative and throws, and so does any length that runs past the array end.
	 */
	private StructResult getLength(byte[] der, int ind) throws IOException {
		StructResult res = new StructResult();

		int length = 0, lengthBytes = 0;
		if (ind < 0 || ind >= der.length) {
			throw new IOException("Not a sequence (No length)");
		}
		int c = ((int) der[ind]) & 0xFF;
		ind++;
		if (c < 0x80) {
			length = c;
		} else if (c == 0x80) {
			throw new IOException("Undefined length unsupported");
		} else {
			int bCount = c - 0x80;
			if (bCount > 4) {
				throw new IOException("Not a sequence (Length too long)");
			}
			lengthBytes = bCount;
			for (int i = 0; i < bCount; i++) {
				if (der.length <= ind + i) {
					throw new IOException("Not a sequence (No length bytes)");
				}
				c = ((int) der[ind + i]) & 0xFF;
				length = (length << 8) + c;
			}
			if (length < 0) {
				throw new IOException("Not a sequence (Bad length)");
			}
		}

		if (length > der.length - (ind + lengthBytes)) {
			throw new IOException("Not a sequence (Length exceeds data)");
		}

		res.length = length;
		res.nextPos = ind + lengthBytes;
		return res;
	}

	private int getTag(byte f) {
		int tag = f & 0x01F;
		return tag;
	}

	private boolean isStructured(byte f) {
		int defByte = (f & 0x20) >> 5;
		return defByte == 1;
	}

	private int getObjClass(byte f) {
		int defByte = (f & 0xC0) >> 6;
		return defByte;
	}

	private static class StructResult {
		@Override
		public String toString() {
			return "StructResult [nextPos=" + nextPos + ", length=" + length + "]";
		}
		int nextPos;
		int length;
	}

	private static class RDN {
		public RDN(String oid, String value) {
			this.oid = oid;
			this.value = value;
		}
		String oid;
		String value;
		@Override
		public String toString() {
			return "RDN [oid=" + oid + ", value=" + value + "]";
		}
	}

}
