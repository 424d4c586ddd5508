package shelfdata;

/**
 * Where the bookshelf's items come from; ShelfDataManager reads them from the app's database.
 */
public interface ShelfDataSource {
}
