package com.salesforce.nimbus.plugin.barcodescanner

/** The scanner UI of the current capture, kept between begin, resume and dismiss. */
object BarcodeScannerInstance {
    @Volatile
    var activity: BarcodeScannerActivity? = null

    @Volatile
    var fragment: NimbusBarcodeScannerFragment? = null
}
