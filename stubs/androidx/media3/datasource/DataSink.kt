// Stand-in for androidx.media3.datasource.DataSink (media3 is not served). Only its Factory type is
// used: the SDK hands CacheDataSource a null one (a read-only cache), so no sink is ever made.
package androidx.media3.datasource

interface DataSink {
    interface Factory
}
