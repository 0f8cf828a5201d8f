package document

/**
 * MRZ layouts: line count, line length and the first characters that single a layout out. MrzParser
 * keeps the layouts whose geometry fits and picks the longest matching prefix, so each geometry's
 * general layout comes first with the shortest prefix, and special variants follow it.
 */
enum class DocumentType(val lines: Int, val lineLength: Int, val prefix: String) {
    /**
     * An empty prefix matches any text, so TD1 and TD2 are the fallback for their geometry.
     */
    TD1(3, 30, ""),
    TD2(2, 36, ""),
    TD3(2, 44, "P"),
    MRV_A(2, 44, "V"),
    MRV_B(2, 36, "V"),
    /**
     * On a 2x36 text starting with "IDFRA", this longer prefix wins over "V" and "".
     */
    FRENCH_ID(2, 36, "IDFRA"),
}
