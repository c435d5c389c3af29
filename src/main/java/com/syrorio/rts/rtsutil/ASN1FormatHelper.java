package com.syrorio.rts.rtsutil;

import com.phaos.cert.X509;
import com.phaos.utils.Utils;

import java.io.IOException;

public class ASN1FormatHelper {

    //
    // -----BEGIN CERTIFICATE-----
    // BASE64 ENCODED CERTIFICATE
    // -----END CERTIFICATE-----
    //
    // -----BEGIN CERTIFICATE REQUEST-----
    // BASE64 ENCODED CSR
    // -----END CERTIFICATE REQUEST-----

    
    static final String STR_HEAD = "-----BEGIN";
    /**
     * PEM style markers; the CSR markers are not used here.
     */
    static final String STR_CERTBEGIN = "-----BEGIN CERTIFICATE-----";
    static final String STR_CERTEND = "-----END CERTIFICATE-----";
    static final String STR_CSRBEGIN = "-----BEGIN CERTIFICATE REQUEST-----";
    static final String STR_CSREND = "-----END CERTIFICATE REQUEST-----";

    /**
     * Decode the base64 body of a X509 certificate, stripping the BEGIN/END
     * markers if present. If the encoding is not base64 based, the result
     * is not meaningful.
     */
    public static byte[] decodeBase64Cert( String encoded ) throws Exception {
        if ( null == encoded ) {
            return null;
        }

        // Only the first occurrence of each marker counts; an END before BEGIN makes substring
        // throw.
        int bginIdx = encoded.indexOf( STR_CERTBEGIN );
        int endIdx = encoded.indexOf( STR_CERTEND );
        
        int startIdx;
        if ( bginIdx == -1 ) {
            startIdx = 0;
        } else {
            startIdx = bginIdx + STR_CERTBEGIN.length();
        }

        if ( endIdx == -1 ) {
            // With no END marker the body runs to the end of the text; with no BEGIN it starts at
            // 0.
            endIdx = encoded.length();
        }
        
        // malformed content between the markers is left to Utils.fromBase64
        encoded = encoded.substring( startIdx, endIdx );
        
        return Utils.fromBase64( encoded );
    }

    
    /**
     * Quickly check DER or base64 format
     */
    public static boolean ifPossiblyBase64Encoding( byte[] data ) {
        // DER encoding: psuedo-random sequence that requires all 8-bit values.
        // Base64 encoding: ASCII aha all high bits are 0.        
        
        if ( null == data ) {
            return false;
        }
        
        for( int idx = 0; idx < data.length; ++idx ) {
            // Java bytes are signed, so any byte with the high bit set is negative; zero bytes
            // also reject the data.
            if ( data[idx] <= 0 ) {
                return false;
            }
        }

        // must be at least as long as the "-----BEGIN" header
        if ( data.length < STR_HEAD.length() ) {
            return false;
        }
        
        return true;
    }

    /**
     * Check if data is in DER format
     */
    public static boolean ifX509DER( byte[] data ) {
        if ( null == data ) {
            return false;
        }
        
        try {
            // Only parse success matters; the object is discarded. Other exceptions than
            // IOException propagate.
            new X509( data );
        } catch ( IOException ex ) {
            return false;
        }
        
        return true;
    }
}
