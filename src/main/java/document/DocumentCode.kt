package document

/**
 * The document kind that the document code (columns 0..1 of line 1) names.
 */
enum class DocumentCode {
    Passport,
    TypeI,
    TypeA,
    CrewMember,
    TypeC,
    TypeV;

    companion object {
        /** Throws MrzParseException for a code that names no known kind. */
        fun parse(code: String): DocumentCode = when {
            // "AC" is checked before the "A" prefix; otherwise crew cards would parse as TypeA.
            code == "AC" -> CrewMember
            // Apart from "AC", only the first character decides: "P<" and "PO" are both Passport.
            code.startsWith("P") -> Passport
            code.startsWith("I") -> TypeI
            code.startsWith("A") -> TypeA
            code.startsWith("C") -> TypeC
            code.startsWith("V") -> TypeV
            else -> throw MrzParseException("Unknown document code $code")
        }
    }
}
