package app.rfid2;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

/* Orders strings by their numeric value; strings that are not numbers count as 0. */
public final class NumericStringComparator implements Comparator<String> {
    @Override // java.util.Comparator
    public final int compare(String first, String second) {
        // Empty, non-numeric or out-of-range text counts as 0, so "abc" equals "0", and "10" sorts
        // after "9".
        Long firstOrNull = StringsKt.toLongOrNull(first);
        long firstValue = firstOrNull != null ? firstOrNull.longValue() : 0;
        Long secondOrNull = StringsKt.toLongOrNull(second);
        return ComparisonsKt.compareValues(Long.valueOf(firstValue), Long.valueOf(secondOrNull != null ? secondOrNull.longValue() : 0));
    }
}
