package com.lorritec.launcher.cloud.model;

public class RankedApp implements Comparable {

    public String label;
    public final String id;
    public final String packageName;
    public String[] tags;
    public int score = -1;
    public int priority = -1;
    public int clicks = 0;
    public int order;

    @Override
    public int compareTo(Object another) {
        return compareRank((RankedApp)another);
    }

    public RankedApp(String id, String packageName) {
        this.id = id;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.id).append("|");
        sb.append(this.score).append("|");
        sb.append(this.label).append("|");
        sb.append(this.priority).append("|");
        sb.append(this.order);
        return sb.toString();
    }

    public int compareRank(RankedApp another) {
        if (this.priority < another.priority) {
            return -1;
        }
        if (this.priority > another.priority) {
            return 1;
        }
        int diff;
        if (this.label == null) {
            diff = another.label == null ? 0 : -1;
        } else if (another.label == null) {
            return 1;
        } else {
            diff = this.label.compareTo(another.label);
        }
        return diff;
    }
}
