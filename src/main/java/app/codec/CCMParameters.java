package app.codec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

public final class CCMParameters extends ASN1Object {
    public int icvLen;
    public byte[] data;

    /**
     * The data entry always goes in first; the icvLen entry, when present, always comes second.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector b = new ASN1EncodableVector(2);
        b.add(new DEROctetString(this.data));
        if (icvLen != 12) { // 12 is left out of the encoding
            b.add(new ASN1Integer(icvLen));
        }
        return new DERSequence(b);
    }
}
