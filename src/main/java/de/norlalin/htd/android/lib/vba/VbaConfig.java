/*
 * Serializable holder for a configuration record whose fields come from VbaConfigData. The
 * constructor fills all seven values, and the hasBit methods read single flags out of the type bit
 * mask.
 */
package de.norlalin.htd.android.lib.vba;

import de.norlalin.htd.android.lib.client.dao.VbaConfigData;

import java.io.Serializable;

public class VbaConfig extends VbaConfigData implements Serializable
{
    /**
     * pv is stored as version, which getVersion and toString report.
     */
    public VbaConfig(int pv, int type, String ef1, String ef2, String rbHst, String rbAdr, String rbPoi)
    {
        this.version = pv;
        this.type = type;
        this.ef1 = ef1;
        this.ef2 = ef2;
        this.rbHst = rbHst;
        this.rbAdr = rbAdr;
        this.rbPoi = rbPoi;
    }

    public String getEf1()
    {
        return ef1;
    }

    public String getEf2()
    {
        return ef2;
    }

    public String getRbAdr()
    {
        return rbAdr;
    }

    public String getRbHst()
    {
        return rbHst;
    }

    public String getRbPoi()
    {
        return rbPoi;
    }
    public int getVersion() { return version; }

    /**
     * Each hasBit method masks one power of two from type; for type 20 (16 + 4), hasBit16 and
     * hasBit4 are true and the others are false.
     */
    public boolean hasBit16()
    {
        return (type & 16) == 16;
    }

    public boolean hasBit4()
    {
        return (type & 4) == 4;
    }

    public boolean hasBit1()
    {
        return (type & 1) == 1;
    }

    public boolean hasBit2()
    {
        return (type & 2) == 2;
    }

    public boolean hasBit8()
    {
        return (type & 8) == 8;
    }
    
    public boolean hasBit32()
    {        
        return (type & 32) == 32;
    }

    @Override
    public String toString()
    {
        return "VbaConfig: [pv = " + getVersion() + "] [type = " + type + "] [EF1 = " + getEf1() + "] [EF2 = " + getEf2()
                + "] [RbHst = " + getRbHst() + "] [RbAdr = " + getRbAdr() + "] [RbPoi = " + getRbPoi() + "]";
    }
}
