// Stand-in for the device camera with its barcode detector: while a reader has it open, each frame hands the
// reader the codes (symbology name and value) the frame shows. Tests feed frames with show().
package com.salesforce.nimbus.device

object Camera {
    class Code(val format: String, val value: String)

    private var reader: ((List<Code>) -> Unit)? = null

    fun open(reader: (List<Code>) -> Unit) {
        this.reader = reader
    }

    fun close() {
        reader = null
    }

    fun show(vararg codes: Code) {
        reader?.invoke(codes.toList())
    }
}
