// Replaces the members called of com.phaos.crypto.DSAParams (outside SSL/crypto library, not available):
// the DSA domain parameters of a java.security.interfaces.DSAParams.
package com.phaos.crypto;

import java.math.BigInteger;

/**
 * DSA domain parameters p, q and g.
 */
public class DSAParams
{
    private java.security.interfaces.DSAParams m_params;

    DSAParams(java.security.interfaces.DSAParams params)
    {
        m_params = params;
    }

    public BigInteger getP()
    {
        return m_params.getP();
    }

    public BigInteger getQ()
    {
        return m_params.getQ();
    }

    public BigInteger getG()
    {
        return m_params.getG();
    }
}
