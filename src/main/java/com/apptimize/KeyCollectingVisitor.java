/*
 * A MatcherVisitor that reports every node it walks to the given KeyCollector.
 */
package com.apptimize;

class KeyCollectingVisitor extends MatcherVisitor {
    KeyCollectingVisitor(KeyCollector collector) {
        super(collector);
    }
}
