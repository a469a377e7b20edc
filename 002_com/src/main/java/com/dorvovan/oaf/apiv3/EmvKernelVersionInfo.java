/*
 * Holds version strings for the EMV kernels. There is one field each for contact and contactless
 * Level 1, one for the contact kernel, and one for each contactless scheme kernel. DeviceInfo
 * exposes an instance through getEmvKernelVersionInfo. As in DeviceInfo, every field is protected
 * and has only a getter, so values come from a subclass or the same package, and a field never
 * filled reads as null.
 */
package com.dorvovan.oaf.apiv3;

public class EmvKernelVersionInfo {
    /**
     * The two L1 fields give the interface-level version for contact and contactless separately,
     * while each field below belongs to a single kernel.
     */
    protected String emvContactL1KernelVersion;  /*接触L1内核版本*/

    protected String emvContactlessL1KernelVersion;  /*非接L1内核版本*/

    protected String emvContactKernelVersion;   /*接触内核版本*/

    protected String emvPayPassKernelVersion;   /*PayPass版本*/

    protected String emvPayWaveKernelVersion;   /*PayWave内核版本*/

    protected String emvExpressPayKernelVersion;   /*ExpressPay内核版本*/

    protected String emvDiscoverKernelVersion;   /*Discover内核版本*/

    protected String emvJcbKernelVersion;   /*JCB内核版本*/

    protected String emvUnionPayKernelVersion;	   /*银联内核版本*/

    protected String emvRupayKernelVersion;	   /*Rupay内核版本*/

    protected String emvPureKernelVersion;	   /*Pure内核版本*/

    protected String emvMirKernelVersion;	   /*Mir内核版本*/

    public String getEmvContactL1KernelVersion() {
        return emvContactL1KernelVersion;
    }

    public String getEmvContactlessL1KernelVersion() {
        return emvContactlessL1KernelVersion;
    }

    public String getEmvContactKernelVersion() {
        return emvContactKernelVersion;
    }

    public String getEmvPayPassKernelVersion() {
        return emvPayPassKernelVersion;
    }

    public String getEmvPayWaveKernelVersion() {
        return emvPayWaveKernelVersion;
    }

    public String getEmvExpressPayKernelVersion() {
        return emvExpressPayKernelVersion;
    }

    public String getEmvDiscoverKernelVersion() {
        return emvDiscoverKernelVersion;
    }

    public String getEmvJcbKernelVersion() {
        return emvJcbKernelVersion;
    }

    public String getEmvUnionPayKernelVersion() {
        return emvUnionPayKernelVersion;
    }

    public String getEmvRupayKernelVersion() {
        return emvRupayKernelVersion;
    }

    public String getEmvPureKernelVersion() {
        return emvPureKernelVersion;
    }

    public String getEmvMirKernelVersion() {
        return emvMirKernelVersion;
    }
}
