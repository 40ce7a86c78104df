/*
 * Orders File objects by lastModified, oldest first; two nulls compare equal, and a non-File
 * argument fails the cast.
 */
package cn.evranex.adsdk;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {

	@Override
	public final int compare(Object first, Object second) {
		int ret = 0;
		if ((first == null) && (second == null)) {
			ret = 0;
		}
		else {
			File f1 = (File)first;
			File f2 = (File)second;
			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			// 按修改时间由小到大排列
			ret = (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
		}
		return ret;
	}

}
