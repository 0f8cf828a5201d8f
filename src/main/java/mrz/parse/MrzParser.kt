/*
 * Turns raw MRZ text into an MrzRecord. It splits the text into lines, and rebuilds them when all
 * the text arrives as one line. It then checks that every line has the same length, picks a
 * DocumentType from the line count, line length and first five characters, and passes the lines to
 * that type's line parser. Each rejection is an MrzParseException.
 */
package mrz.parse

import document.DocumentType
import document.MrzParseException
import parser.MrzLineParser
import parser.ParseOptions
import mrztext.TextNormalizer

import app.mrz.Td1MrzParser
import app.mrz.Td2MrzParser
import app.mrz.Td3MrzParser
import app.mrz.MrvAMrzParser
import app.mrz.MrvBMrzParser
import app.mrz.id.FrenchIdMrzParser

class MrzParser {
    companion object {
        private val FIRST_FIVE_RANGE = IntRange(0, 4)
    }

    fun parse(
        mrz: String,
        opt: ParseOptions,
    ): MrzRecord {
        // Every line break that newlineRegex matches becomes "\n" before trimming, so blank lines
        // at the start or end are not counted as lines.
        var lines =
            TextNormalizer.newlineRegex.replace(mrz, "\n").trim().split("\n")
        if (lines.isEmpty()) throw MrzParseException()

        if (lines.size == 1) {
            val singleLine = lines[0]
            val docType =
                DocumentType.values().find { singleLine.length == it.lines * it.lineLength }
                    ?: throw MrzParseException()
            // The first type whose total length matches decides the cut. For example, a type of 2
            // lines of 44 splits an 88-character line at [0,44) and [44,88).
            val lineLength = singleLine.length / docType.lines
            lines =
                List(docType.lines) { index ->
                    singleLine.substring(index * lineLength, (index + 1) * lineLength)
                }
        }

        val firstFiveCharacters = (lines.firstOrNull() ?: "").let { line ->
            if (line.length < 5) throw MrzParseException()
            line.substring(FIRST_FIVE_RANGE)
        }

        val numberOfLines = lines.size
        val numberOfFirstLineCharacters = lines.getOrNull(0)?.length ?: throw MrzParseException()

        // The type lookup below uses only the first line's length, so a ragged line is rejected
        // here.
        if (lines.any { it.length != numberOfFirstLineCharacters }) throw MrzParseException()

        // On equal prefix lengths the later format wins
        val docType =
            DocumentType.values()
                .filter { it.lines == numberOfLines && it.lineLength == numberOfFirstLineCharacters && firstFiveCharacters.startsWith(it.prefix) }
                .asReversed()
                .maxByOrNull { it.prefix.length } ?: throw MrzParseException()

        // A new parser instance is made for each call. Any other DocumentType value is rejected.
        val mrzParser: MrzLineParser =
            when (docType) {
                DocumentType.TD1 -> Td1MrzParser()
                DocumentType.TD2 -> Td2MrzParser()
                DocumentType.TD3 -> Td3MrzParser()
                DocumentType.MRV_A -> MrvAMrzParser()
                DocumentType.MRV_B -> MrvBMrzParser()
                DocumentType.FRENCH_ID -> FrenchIdMrzParser()
                else -> throw MrzParseException()
            }

        return mrzParser.parse(lines, opt)
    }

    /**
     * runCatching catches every Throwable from parse, including those thrown by the line parsers,
     * and returns null instead.
     */
    fun parseOrNull(
        mrz: String,
        opt: ParseOptions = ParseOptions(false),
    ): MrzRecord? {
        return runCatching { parse(mrz, opt) }.getOrNull()
    }
}
