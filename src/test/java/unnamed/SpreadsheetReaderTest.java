/*
 * Writes a SpreadsheetML workbook with a header row and one data row, then checks that
 * SpreadsheetReader.parse3 reads cells by header name. The header row is not counted as a data
 * row, text is trimmed, a column skipped with ss:Index reads as an empty string, and a Number cell
 * parses as a float.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpreadsheetReaderTest {
    @Test
    void readsRowsByHeaderName(@TempDir Path dir) throws Exception {
        // The data row gives " ak " and then a cell with ss:Index 3, which jumps to Speed and
        // leaves Damage without a cell.
        File file = Files.writeString(dir.resolve("sheet.xml"),
            "<?xml version=\"1.0\"?>\n"
            + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n"
            + "<Worksheet ss:Name=\"Sheet1\"><Table>\n"
            + "<Row><Cell><Data ss:Type=\"String\">Name</Data></Cell><Cell><Data ss:Type=\"String\">Damage</Data></Cell>"
            + "<Cell><Data ss:Type=\"String\">Speed</Data></Cell></Row>\n"
            + "<Row><Cell><Data ss:Type=\"String\"> ak </Data></Cell><Cell ss:Index=\"3\"><Data ss:Type=\"Number\">2.5</Data></Cell></Row>\n"
            + "</Table></Worksheet></Workbook>\n").toFile();

        SpreadsheetReader sheet = SpreadsheetReader.parse3(new FileHandle(file));

        // Only the data row is counted.
        assertEquals(1, sheet.rows.size);
        String[] row = sheet.rows.first();
        assertEquals("ak", sheet.getCell(row, "Name"));
        assertEquals("", sheet.getCell(row, "Damage"));
        // The 0f default is not used, because the Speed cell holds 2.5.
        assertEquals(2.5f, sheet.getFloatCell(row, "Speed", 0f));
    }
}
