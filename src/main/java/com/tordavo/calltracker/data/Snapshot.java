/*
 * Bundles call records, lead info keyed by string, call metadata keyed by a Long, counting rules,
 * and the tag and outcome lists. The fields are final, but the collections are stored and returned
 * exactly as given, without copies, so if a caller changes one, the change shows through this
 * object too.
 */
package com.tordavo.calltracker.data;

import kotlin.jvm.internal.Intrinsics;

import com.tordavo.calltracker.model.CallRecord;
import com.tordavo.calltracker.model.CountRules;
import com.tordavo.calltracker.model.LeadInfo;

import java.util.List;
import java.util.Map;

public final class Snapshot {
    private final List<CallRecord> calls;
    private final Map<String, LeadInfo> leads;
    private final Map<Long, CallMeta> meta;
    private final List<String> outcomes;
    private final CountRules rules;
    private final List<String> tags;

    /**
     * The argument order differs from the field order, with rules coming before tags and outcomes;
     * every argument is checked for null.
     */
    public Snapshot(List<CallRecord> calls, Map<String, LeadInfo> leads, Map<Long, CallMeta> meta,
                   CountRules rules, List<String> tags, List<String> outcomes) {
        Intrinsics.checkNotNullParameter(calls, "calls");
        Intrinsics.checkNotNullParameter(leads, "leads");
        Intrinsics.checkNotNullParameter(meta, "meta");
        Intrinsics.checkNotNullParameter(rules, "rules");
        Intrinsics.checkNotNullParameter(tags, "tags");
        Intrinsics.checkNotNullParameter(outcomes, "outcomes");
        this.calls = calls;
        this.leads = leads;
        this.meta = meta;
        this.rules = rules;
        this.tags = tags;
        this.outcomes = outcomes;
    }

    public final List<CallRecord> getCalls() {
        return this.calls;
    }

    public final Map<String, LeadInfo> getLeads() {
        return this.leads;
    }

    public final Map<Long, CallMeta> getMeta() {
        return this.meta;
    }

    public final List<String> getOutcomes() {
        return this.outcomes;
    }

    public final CountRules getRules() {
        return this.rules;
    }

    public final List<String> getTags() {
        return this.tags;
    }
}
