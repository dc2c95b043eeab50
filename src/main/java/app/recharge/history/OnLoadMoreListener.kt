package app.recharge.history

/**
 * Called when the list has been scrolled to its last item.
 */
interface OnLoadMoreListener {
    /**
     * Fires at most once until clearLoading() is called.
     */
    fun onLoadMore()
}
