package datastore

import app.model2.SsoOption
import kotlinx.coroutines.flow.Flow

/**
 * Where the SSO options are kept on the device: observe emits the stored option (null when none)
 * and again after each save.
 */
interface SsoDataStore {
  fun observe(): Flow<SsoOption?>

  suspend fun save(option: SsoOption)
}
