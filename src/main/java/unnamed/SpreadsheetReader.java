/*
 * Parses a SpreadsheetML workbook into a header list and string rows. It picks one Worksheet by
 * position and treats the first Row of its Table as column names. columnIndex maps each name to
 * its position, and getCell and getFloatCell use it to read a row by column name. They return an
 * empty string or the given fallback whenever a column or cell is absent.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.XmlReader;

/**
 * Leitor mínimo do formato SpreadsheetML (export XML do Excel) usado
 * pelos arquivos de configuracao do jogo. Le uma tabela da pasta;
 * a primeira linha e o cabecalho.
 */
public class SpreadsheetReader {
    public final Array<String> headers = new Array<String>();
    public final Array<String[]> rows = new Array<String[]>();
    private final ObjectIntMap<String> columnIndex = new ObjectIntMap<String>();

    // le a primeira planilha
    public static SpreadsheetReader parse3(FileHandle file) {
        return parseSheet(file, 0);
    }

    public static SpreadsheetReader parseSheet(FileHandle file, int sheet) {
        return parseWorksheet(new XmlReader().parse(file), sheet);
    }

    /** &#10; no texto vira espaco antes da leitura */
    public static SpreadsheetReader parseWithNewlines(FileHandle file) {
        // Replacing the entity text before parsing turns encoded line breaks inside cells into
        // spaces instead of newline characters.
        String xml = file.readString("UTF-8").replace("&#10;", " ");
        return parseWorksheet(new XmlReader().parse(xml), 0);
    }

    private static SpreadsheetReader parseWorksheet(XmlReader.Element workbook, int sheet) {
        // sheet is zero-based, and an index past the last Worksheet makes get throw.
        XmlReader.Element worksheet = workbook.getChildrenByName("Worksheet").get(sheet);
        XmlReader.Element table = worksheet.getChildByName("Table");

        SpreadsheetReader reader = new SpreadsheetReader();
        boolean firstRow = true;
        // A table with no Row elements leaves the headers empty, and then every getCell returns an
        // empty string.
        for (XmlReader.Element rowElement : table.getChildrenByName("Row")) {
            String[] cells = parseRow(rowElement);
            if (firstRow) {
                firstRow = false;
                for (int i = 0; i < cells.length; i++) {
                    reader.headers.add(cells[i]);
                    // Duplicate header names keep the last position, because put overwrites.
                    reader.columnIndex.put(cells[i], i);
                }
            } else {
                reader.rows.add(cells);
            }
        }
        return reader;
    }

    /** Celulas respeitando o atributo ss:Index (celulas puladas viram "") */
    public static String[] parseRow(XmlReader.Element row) {
        Array<String> cells = new Array<String>();
        for (XmlReader.Element cell : row.getChildrenByName("Cell")) {
            String indexAttr = cell.getAttribute("ss:Index", null);
            if (indexAttr != null) {
                // ss:Index is 1-based. Example: cells A and B followed by a cell with ss:Index 5
                // get two empty strings padded in, so that cell lands at position 4. An index not
                // beyond the current size adds no padding and the cell is simply appended.
                int index = Integer.parseInt(indexAttr) - 1;
                while (cells.size < index) cells.add("");
            }
            XmlReader.Element data = cell.getChildByName("Data");
            // Text is trimmed, and a cell without Data or text still takes a position as an empty
            // string.
            cells.add(data == null || data.getText() == null ? "" : data.getText().trim());
        }
        return cells.toArray(String.class);
    }

    public String getCell(String[] row, String column) {
        int index = columnIndex.get(column, -1);
        // Trailing empty cells are never padded, so rows can be shorter than the header and need
        // this bounds check.
        return index < 0 || index >= row.length ? "" : row[index];
    }

    public float getFloatCell(String[] row, String column, float fallback) {
        String value = getCell(row, column);
        // Both empty and non-numeric text yield the fallback, so callers cannot tell a missing
        // cell from a bad one.
        if (value.isEmpty()) return fallback;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
