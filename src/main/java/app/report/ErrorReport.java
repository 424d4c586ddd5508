/*
 * A report collector that adds no data or files of its own and always rates its report as
 * Severity.ERROR.
 */
package app.report;

import com.torbedor.report.Severity;
import com.torbedor.report.report.ReportField;

import java.util.Map;

public class ErrorReport extends ReportCollector {
	
	public ErrorReport(ReportField field, Map<String, String> originContent) {
		super(field, originContent);
	}

	@Override
	public void collectBySelf() {
	}

	@Override
	public Severity check() {
		return Severity.ERROR;
	}
}
