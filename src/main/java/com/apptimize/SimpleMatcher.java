/*
 * A MatcherVisitor that sends the nodes it visits to a SimpleCollector.
 */
package com.apptimize;

class SimpleMatcher extends MatcherVisitor {
    SimpleMatcher(SimpleCollector collector) {
        super(collector);
    }
}
