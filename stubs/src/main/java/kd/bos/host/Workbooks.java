// Stand-in for the host platform: the workbooks of the platform's Excel export and import, handed on
// to Apache POI. A sheet has one header row of field keys and one row per record; a reference is
// written as its id, a multi-language text as its value, entries are left out.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Workbooks {
	private Workbooks() {
	}

	public static byte[] write(String sheetName, List<DynamicObject> records) {
		Set<String> keys = new LinkedHashSet<>();
		for (DynamicObject o : records) {
			for (Map.Entry<String, Object> e : o.values().entrySet()) {
				if (!(e.getValue() instanceof DynamicObjectCollection)) {
					keys.add(e.getKey());
				}
			}
		}
		try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = wb.createSheet(sheetName);
			Row header = sheet.createRow(0);
			int c = 0;
			for (String k : keys) {
				header.createCell(c++).setCellValue(k);
			}
			int r = 1;
			for (DynamicObject o : records) {
				Row row = sheet.createRow(r++);
				c = 0;
				for (String k : keys) {
					Object v = o.values().get(k);
					if (v instanceof DynamicObject) {
						v = ((DynamicObject) v).getPkValue();
					} else if (v instanceof LocaleString) {
						v = ((LocaleString) v).getLocaleValue();
					}
					row.createCell(c++).setCellValue(v == null ? "" : String.valueOf(v));
				}
			}
			wb.write(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The rows of the first sheet, keyed by the header row. */
	public static List<Map<String, String>> read(InputStream in) {
		List<Map<String, String>> rows = new ArrayList<>();
		DataFormatter fmt = new DataFormatter();
		try (Workbook wb = new XSSFWorkbook(in)) {
			Sheet sheet = wb.getSheetAt(0);
			Row header = sheet.getRow(0);
			if (header == null) {
				return rows;
			}
			for (int r = 1; r <= sheet.getLastRowNum(); r++) {
				Row row = sheet.getRow(r);
				if (row == null) {
					continue;
				}
				Map<String, String> values = new LinkedHashMap<>();
				for (Cell h : header) {
					Cell cell = row.getCell(h.getColumnIndex());
					values.put(fmt.formatCellValue(h), cell == null ? "" : fmt.formatCellValue(cell));
				}
				rows.add(values);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}
}
