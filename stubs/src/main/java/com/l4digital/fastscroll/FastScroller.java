// Stand-in for L4Digital FastScroll's FastScroller (not served here); FastScrollRecyclerView draws and drives the
// scroller itself, so only the adapter's section interface is left here.
package com.l4digital.fastscroll;

public class FastScroller {
    private FastScroller() {
    }

    /** implemented by an adapter: the text the bubble shows beside the handle while dragging at a position */
    public interface SectionIndexer {
        CharSequence getSectionText(int position);
    }
}
