/*
 * Keeps an elliptic curve over a prime field and an order q, both set by init, which must run
 * before genToken; genToken draws a random scalar k with 0 < k < q and multiplies a copy of the
 * point G by it.
 */
package by.peltelin.crypto.avcj.bign;

import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;

import java.security.SecureRandom;
import java.util.Arrays;

class KeyWrap
{
	private ECurvePf 		curve;
	private ECurvePfPoint 	G;
	private AvmBig			q;
	SecureRandom sr = new SecureRandom();
	
	public KeyWrap()
	{
		
	}
	
	public void init(PrimeField pf, byte[] a, byte[] b, byte[] q, byte[] g)
	{
		curve = new ECurvePf(pf, a, b);
		this.q = new AvmBig(q);
	}
	
	public final byte[] genToken(byte[] pubKey, byte[] iv)
	{
		//	Random k, 0 < k < q
		byte[] rnd = new byte[curve.getPf().getP().bitLength() / 8];
		sr.nextBytes(rnd);
		AvmBig k = new AvmBig(rnd);
		
		while (k.compareTo(q) >= 0 || k.isZero())
		{
			sr.nextBytes(rnd);
			k.fromLeBytes(rnd);
		}
		Arrays.fill(rnd, (byte) 0);
		
		curve.newPoint().assign(G).multiply(k);
		
		return new byte[]{};
	}
}
