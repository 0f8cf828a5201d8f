package document

/** The text fits no MRZ layout, or a check digit fails where they are enforced. */
class MrzParseException(message: String? = null) : RuntimeException(message)
