/*
 * Tests MrzParser on one valid sample per layout plus a passport sample, on single-line and other
 * newline input, on a broken check digit with and without strict options, and on text that is no
 * MRZ. Each sample lists its expected layout, number, birth date, names and key, and every check
 * flag must hold.
 */
package mrz.parse

import document.DocumentType
import document.MrzParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import parser.ParseOptions

class MrzParserTest {

    private val parser = MrzParser()

    /**
     * True only when all four check flags hold.
     */
    private fun MrzRecord.allValid() =
        documentNumberHashValid && birthdateHashValid && expiryDateHashValid && finalHashValid

    /**
     * names is surname and given names joined by "/"; key is number, birth and expiry, each
     * followed by its check digit.
     */
    private data class Sample(val type: DocumentType, val mrz: String, val number: String, val birth: String, val names: String, val key: String)

    @Test
    fun everyLayoutParsesWithItsCheckDigits() {
        val samples = listOf(
            Sample(DocumentType.TD3, "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10",
                "L898902C3", "12.08.1974", "ERIKSSON/ANNA MARIA", "L898902C3674081221204159"),
            Sample(DocumentType.TD1, "I<UTOD231458907<<<<<<<<<<<<<<<\n7408122F1204159UTO<<<<<<<<<<<6\nERIKSSON<<ANNA<MARIA<<<<<<<<<<",
                "D23145890", "12.08.1974", "ERIKSSON/ANNA MARIA", "D23145890774081221204159"),
            Sample(DocumentType.TD2, "I<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\nD231458907UTO7408122F1204159<<<<<<<6",
                "D23145890", "12.08.1974", "ERIKSSON/ANNA MARIA", "D23145890774081221204159"),
            Sample(DocumentType.MRV_A, "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL8988901C4XXX4009078F96121096ZE184226B<<<<<<",
                "L8988901C", "07.09.1940", "ERIKSSON/ANNA MARIA", "L8988901C440090789612109"),
            Sample(DocumentType.MRV_B, "V<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<\nL8988901C4XXX4009078F9612109<<<<<<<<",
                "L8988901C", "07.09.1940", "ERIKSSON/ANNA MARIA", "L8988901C440090789612109"),
            Sample(DocumentType.FRENCH_ID, "IDFRANEYRIER<<<<<<<<<<<<<<<<<<013029\n2101133537444MICHEL<<JEAN<<8505279M1",
                "210113353744", "27.05.1985", "NEYRIER/MICHEL JEAN", "210113353744485052790"),
            // made up, in the Uzbek passport format
            Sample(DocumentType.TD3, "P<UZBTOSHMATOV<<ALISHER<<<<<<<<<<<<<<<<<<<<<\nAA12345678UZB9001158M31011593150190123456644",
                "AA1234567", "15.01.1990", "TOSHMATOV/ALISHER", "AA1234567890011583101159"),
        )
        for (sample in samples) {
            // The !! fails the test with an exception when a sample does not parse at all.
            val record = parser.parseOrNull(sample.mrz)!!
            assertEquals(sample.type, record.format)
            assertEquals(sample.number, record.documentNumber)
            assertEquals(sample.birth, record.birthdate)
            assertEquals(sample.names, record.surnames + "/" + record.givenNames)
            // E.g. MRV-A gives L8988901C plus 4, 400907 plus 8 and 961210 plus 9.
            assertEquals(sample.key, record.key)
            // The document number is the failure message, so a broken sample can be told apart.
            assertTrue(sample.number, record.allValid())
        }
    }

    @Test
    fun oneLineAndAnyNewlineStyleSplitTheSame() {
        val line1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<"
        val line2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        val record = parser.parseOrNull("$line1\n$line2")!!
        // The two 44-character lines run together must parse to a record equal to the one from the
        // newline form.
        assertEquals(record, parser.parseOrNull(line1 + line2))
        // CRLF separators and a trailing CRLF must split the same as "\n".
        assertEquals(record.documentNumber, parser.parseOrNull("$line1\r\n$line2\r\n")!!.documentNumber)
        // 90 characters with no newline must still be read as TD1's three 30-character lines.
        val td1 = "I<UTOD231458907<<<<<<<<<<<<<<<7408122F1204159UTO<<<<<<<<<<<6ERIKSSON<<ANNA<MARIA<<<<<<<<<<"
        assertEquals(DocumentType.TD1, parser.parseOrNull(td1)!!.format)
    }

    @Test
    fun brokenCheckDigitIsFlaggedAndRejectedWhenStrict() {
        val broken = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C37UTO7408122F1204159ZE184226B<<<<<10"
        val record = parser.parseOrNull(broken)!!
        assertFalse(record.documentNumberHashValid)
        // The composite covers that check column too, so it fails with it, while the date checks
        // still hold.
        assertFalse(record.finalHashValid)
        assertTrue(record.birthdateHashValid && record.expiryDateHashValid)
        // With strict options, parseOrNull returns null and parse throws MrzParseException.
        assertNull(parser.parseOrNull(broken, ParseOptions(true)))
        assertTrue(runCatching { parser.parse(broken, ParseOptions(true)) }.exceptionOrNull() is MrzParseException)
    }

    @Test
    fun textThatIsNoMrzGivesNull() {
        // One short line fits no layout's line count or length.
        assertNull(parser.parseOrNull("PASSPORT OF THE REPUBLIC"))
        // Starts with X, which neither 44-column prefix (P or V) nor DocumentCode accepts.
        assertNull(parser.parseOrNull("X<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"))
        // The first line is too short, so the lines fit no layout's length.
        assertNull(parser.parseOrNull("P<UTOERIKSSON\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"))
    }
}
