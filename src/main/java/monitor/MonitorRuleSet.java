/*
 * Holds an ordered list of MonitorRule entries and answers lookups by path. The FileListCount
 * lookup accepts any rule whose dir is a prefix of the path. The other lookups need the path to
 * equal dir exactly. Each lookup returns the first matching rule in insertion order, or null when
 * no rule matches.
 */
package monitor;

import java.util.ArrayList;
import java.util.List;

/*
 * 规则集
 */
public class MonitorRuleSet {
	private List<MonitorRule> rules;

	public MonitorRuleSet() {
		rules = new ArrayList<MonitorRule>();
	}

	public void addRule(MonitorRule rule) {
		rules.add(rule);
	}

	// 匹配整个文件夹文件的总数, 因为上传有总数限制
	public MonitorRule getMonitorFileCount(String path) {
		for(MonitorRule rule : rules) {
			// Prefix match: a rule with dir "/a/" matches "/a/b/c.txt", so one rule covers the
			// whole subtree.
			if (rule.type == MonitorFileType.FileListCount && path.startsWith(rule.dir)) {
				return rule;
			}
		}
		return null;
	}
	
	// 匹配到文件列表
	public MonitorRule getMonitorFileList(String path) {
		for(MonitorRule rule : rules) {
			// Exact match only: "/a/" does not match "/a".
			if (rule.type == MonitorFileType.FileList && rule.dir.equals(path)) {
				return rule;
			}
		}
		return null;
	}
	
	// 匹配到文件列表,但是文件的尺寸有限制
	public MonitorRule getMonitorFileListLimitSize(String path) {
		for(MonitorRule rule : rules) {
			if (rule.type == MonitorFileType.FileListLimitSize && rule.dir.equals(path)) {
				return rule;
			}
		}
		return null;
	}
	
	// 匹配到文件列表,但是文件的后缀名有限制
	public MonitorRule getMonitorFileListLimitExt(String path) {
		for(MonitorRule rule : rules) {
			if (rule.type == MonitorFileType.FileListLimitExt && rule.dir.equals(path)) {
				return rule;
			}
		}
		return null;
	}
	
	// 匹配到文件列表,但是文件的后缀名、尺寸有限制
	public MonitorRule getMonitorFileListLimitSizeExt(String path) {
		for(MonitorRule rule : rules) {
			if (rule.type == MonitorFileType.FileListLimitSizeExt && rule.dir.equals(path)) {
				return rule;
			}
		}
		return null;
	}
	
	enum MonitorFileType {
		FileIgnore,  			    // 忽略文件
		FileListCount, 			    // 文件列表，影响总数
		FileList,					// 文件列表，不影响总数
		FileListLimitSize,			// 文件列表，不影响总数，有尺寸大小限制
		FileListLimitExt,			// 文件列表，不影响总数，有扩展名限制
		FileListLimitSizeExt;		// 文件列表，不影响总数，扩展名和尺寸限制

		/**
		 * Maps 0 to 5 onto the constants in declaration order and returns null for any other int.
		 * This overloads the built-in valueOf(String) and does not replace it.
		 */
		public static MonitorFileType valueOf(int type) {
			MonitorFileType result;
			switch (type) {
			case 0:
				result = FileIgnore;
				break;
			case 1:
				result = FileListCount;
				break;
			case 2:
				result = FileList;
				break;
			case 3:
				result = FileListLimitSize;
				break;
			case 4:
				result = FileListLimitExt;
				break;
			case 5:
				result = FileListLimitSizeExt;
				break;
			default:
				result = null;
				break;
			}
			return result;
		}
	}

	/**
	 * Plain holder filled in by the caller. Because dir is compared with startsWith or equals, it
	 * must be written in the same form as the paths that are looked up.
	 */
	public static class MonitorRule {
		public MonitorFileType type;
		public String dir;
		public int limitSize;
		public String limitExt;
	}
}
