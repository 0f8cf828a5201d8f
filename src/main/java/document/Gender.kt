/*
 * Sex read from the MRZ; characters other than M or F become Unknown.
 */
package document

enum class Gender { Male, Female, Unknown }
