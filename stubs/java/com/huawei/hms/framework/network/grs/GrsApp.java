// Stand-in for Huawei's GRS app settings (outside code no registry we reach serves): the brand
// that prefixes the GRS assets. This app sets no brand, so the assets lie at the root.
package com.huawei.hms.framework.network.grs;

public class GrsApp {
    private static final GrsApp INSTANCE = new GrsApp();

    public static GrsApp getInstance() {
        return INSTANCE;
    }

    /** The brand followed by the separator; "" as there is no brand. */
    public String getBrand(String separator) {
        return "";
    }
}
