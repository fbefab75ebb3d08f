/*
 * Keeps the contents of one open binder folder level in two insertion-ordered maps, folderMap and
 * fileMap, keyed by id, and forwards changes to the optional FileListener and FolderListener.
 * openFolder sets currentFolder, clears both maps and then either loads the folder's files
 * directly or subscribes through folderLoader, transactionFileLoader and transactionRepository.
 * Events from those sources arrive at three listener objects, which compare each item with
 * currentFolder, update the maps and notify the UI listeners. enableLegacyFolders selects between
 * one aggregate signature folder stored under SIGN_FOLDER_ID and per-file SignFolder entries with
 * transaction folders. The constructor attaches the listeners, openFolder should run before the
 * map contents matter, and cleanup releases both loaders.
 */
package com.belrazo.binder.ui.common

import android.content.Context
import android.text.TextUtils
import app.interactor.AttachmentManagerImpl
import app.interactor.BinderController
import app.interactor.BinderFolderService.BinderFileFolderListener
import app.interactor.BinderFolderService.FileFolderObserver
import app.interactor.BinderRepository.ContentListener
import app.interactor.ResultCallback
import app.model2.Binder2
import app.model2.BinderPage
import app.model2.Board
import app.model2.Document2
import app.model2.Folder
import app.model2.SignFolder
import app.model2.Transaction
import app.model2.TxnFolder
import res.R
import com.belrazo.util.Log

/**
 * Both UI listeners are nullable and every notification uses a safe call, so a null listener only
 * skips the callbacks while the maps still change. The two flags are fixed for the object's
 * lifetime and are read in init, openFolder and every event handler.
 */
class FolderManager(
    binder: Board,
    private val fileListener: FileListener?,
    private val folderListener: FolderListener?,
    private val enableLegacyFolders: Boolean,
    private val showSignFolders: Boolean,
) {
    /**
     * Attached in init with binderListener, plus signatureFilesListener when showSignFolders is
     * set. It serves sub-folder, sub-file and signature subscriptions, and provides loadedFolder
     * to loadFolderData.
     */
    val folderLoader = AttachmentManagerImpl()
    /**
     * Registered with transactionListener only when legacy folders are off.
     */
    private val transactionRepository = BinderController(binder)
    /**
     * Attached only when legacy folders are off. loadFolderData uses it to observe the sub-files
     * of an attachment folder.
     */
    private val transactionFileLoader = AttachmentManagerImpl()

    /**
     * Null means the root level. Every filter (matchesCurrentFolder, containsCurrentFile,
     * matchesCurrent*) compares against it, and only openFolder sets it.
     */
    private var currentFolder: Folder? = null
    /**
     * When true, loadFolderData logs a warning instead of observing sub-files. cleanup resets it
     * to false.
     */
    private var transactionFilesReady = false

    /**
     * LinkedHashMap keeps first-insertion order, and a later put with the same id replaces the
     * value without moving it. openFolder clears this map.
     */
    val fileMap: MutableMap<String, Document2> = LinkedHashMap()
    /**
     * At root in legacy mode this map can hold one aggregate entry under SIGN_FOLDER_ID. Otherwise
     * it holds one SignFolder per signature file id and one TxnFolder per transaction id, next to
     * ordinary sub-folders.
     */
    val folderMap: MutableMap<String, Folder> = LinkedHashMap()

    /**
     * folderLoader receives this listener only when showSignFolders is set. Each callback branches
     * first on enableLegacyFolders and then on currentFolder. At root in legacy mode, any change
     * simply re-fetches the files to recompute the aggregate folder.
     */
    private val signatureFilesListener: FileFolderObserver = object : FileFolderObserver {

        override fun onFilesDeleted(files: List<Binder2>) {
            if (enableLegacyFolders) {
                val folder = currentFolder
                if (folder == null) {
                    retrieveSignatureFiles()
                } else if (folder.folderType == FOLDER_TYPE_ESIGN) {
                    // A file is kept if it is not shown yet and either its status is not 10 or it
                    // fails isValidSignatureFile. If any are kept they are added; otherwise the
                    // whole batch is removed.
                    val insertFiles: List<Binder2> = files.filter { file: Binder2 ->
                        fileMap[file.id] == null
                                && (file.status != 10 || !isValidSignatureFile(file))
                    }
                    // When no file is kept, the whole batch is removed from fileMap. For example,
                    // if both files in a two-file batch are already listed, both are dropped. If
                    // fileMap then becomes empty, the open folder is reported deleted instead of
                    // the files.
                    if (insertFiles.isNotEmpty()) {
                        for (file in insertFiles) {
                            fileMap[file.id] = file
                        }
                        fileListener?.onFilesAdded(insertFiles)
                    } else {
                        for (file in files) {
                            fileMap.remove(file.id)
                        }
                        if (fileMap.isEmpty()) {
                            folderListener?.onCurrentItemDeleted(folder)
                        } else {
                            fileListener?.onFilesRemoved(files)
                        }
                    }
                }
            } else if (currentFolder == null) {
                // Each file except one with status 10 that passes isValidSignatureFile becomes its
                // own SignFolder. A known id reports the stored Folder object as updated, and an
                // unknown id is stored and reported as created.
                Log.d(TAG, "onSignatureFilesUpdated: under root folder")
                val signFolders = files.filter { file ->
                    !(file.status == 10 && isValidSignatureFile(file))
                }.map { file ->
                    SignFolder(file)
                }
                for (signFolder in signFolders) {
                    val existingFolder = folderMap[signFolder.id]
                    if (existingFolder != null) {
                        Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                        folderListener?.onFoldersUpdated(listOf(existingFolder))
                    } else {
                        folderMap[signFolder.id] = signFolder
                        Log.d(TAG, "onSignatureFilesUpdated: sign folder deleted")
                        folderListener?.onFoldersCreated(listOf(signFolder))
                    }
                }
            } else {
                // Inside an esign folder, only the first file whose id and uuid match
                // currentFolder is reported, as a new SignFolder. Neither map changes here.
                currentFolder?.let { folder ->
                    if (folder.folderType == FOLDER_TYPE_ESIGN) {
                        val currentFolderFile = files.firstOrNull { file -> file.matchesCurrentFile }
                        currentFolderFile?.let {
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                            folderListener?.onFoldersUpdated(listOf(SignFolder(currentFolderFile)))
                        }
                    }
                }
            }
        }

        override fun onFilesUpdated(files: List<Binder2>) {
            if (enableLegacyFolders) {
                val folder = currentFolder
                if (folder == null) {
                    retrieveSignatureFiles()
                } else if (folder.folderType == FOLDER_TYPE_ESIGN) {
                    // In the legacy esign folder every file in the batch is removed. The whole
                    // batch, including ids that were never listed, is passed to onFilesRemoved
                    // unless the folder became empty.
                    files.forEach { file ->
                        fileMap.remove(file.id)
                    }
                    if (fileMap.isEmpty()) {
                        folderListener?.onCurrentItemDeleted(folder)
                    } else {
                        fileListener?.onFilesRemoved(files)
                    }
                }
            } else {
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesDeleted: under root folder")
                    // Only ids already present in folderMap count. The stored Folder objects, not
                    // new ones, are removed and reported.
                    val signatureFolders = files.mapNotNull { file ->
                        folderMap[file.id]
                    }
                    if (signatureFolders.isNotEmpty()) {
                        Log.d(TAG, "onSignatureFilesDeleted: sign folder deleted")
                        signatureFolders.forEach { folder ->
                            folderMap.remove(folder.id)
                        }
                        folderListener?.onFoldersDeleted(signatureFolders)
                    }
                } else {
                    // Unlike onFilesDeleted, this branch does not check the folder type. Any open
                    // folder whose id and uuid match a file in the batch is reported as deleted.
                    currentFolder?.let {
                        val currentFolderFile = files.firstOrNull { file -> file.matchesCurrentFile }
                        currentFolderFile?.let {
                            Log.d(TAG, "onSignatureFilesDeleted: current sign folder deleted")
                            folderMap.remove(it.id)
                            folderListener?.onCurrentItemDeleted(SignFolder(currentFolderFile))
                        }
                    }
                }
            }
        }

        override fun onFilesCreated(files: List<Binder2>) {
            if (enableLegacyFolders) {
                val folder = currentFolder
                if (folder == null) {
                    retrieveSignatureFiles()
                } else if (folder.folderType == FOLDER_TYPE_ESIGN) {
                    // Files are added without checking whether fileMap already lists them. A
                    // repeated id overwrites its entry in place and is still reported as added.
                    val insertFiles = files.filter { file ->
                        !(file.status == 10 && isValidSignatureFile(file))
                    }
                    if (insertFiles.isNotEmpty()) {
                        for (file in insertFiles) {
                            fileMap[file.id] = file
                        }
                        fileListener?.onFilesAdded(insertFiles)
                    }
                }
            } else if (currentFolder == null) {
                Log.d(TAG, "onSignatureFilesCreated: under root folder")
                // If the batch repeats an id, associateBy keeps the last SignFolder for it. putAll
                // overwrites entries that already exist, and every folder in the map is reported
                // as created. Inside a sub-folder in non-legacy mode this callback does nothing.
                val signatureFileFolderMap = files.filter { file ->
                    !(file.status == 10 && isValidSignatureFile(file))
                }.map { file ->
                    SignFolder(file)
                }.associateBy { signFolder ->
                    signFolder.id
                }
                if (signatureFileFolderMap.isNotEmpty()) {
                    folderMap.putAll(signatureFileFolderMap)
                    Log.d(TAG, "onSignatureFilesCreated: sign folder created")
                    folderListener?.onFoldersCreated(signatureFileFolderMap.values.toList())
                }
            }
        }
    }

    /**
     * init registers this listener only when enableLegacyFolders is false. The early returns
     * repeat that check.
     */
    private val transactionListener: ContentListener = object : ContentListener {
        override fun onContentAdded(transactions: List<Transaction>) {
            if (enableLegacyFolders) {
                Log.d(TAG, "onBinderTransactionsUpdated: legacy folder is enabled, ignore it.")
                return
            }
            Log.d(TAG, "onBinderTransactionsUpdated: ")
            // The filter uses the same reference test as toTransactionFolder (type 0 or 5), so the
            // non-null assertion holds as long as getReferences gives the same result on both
            // calls.
            val transactionFolderMap = transactions.filter { transaction ->
                transaction.getReferences { ref ->
                    ref.type == 0 || ref.type == 5
                }.isNotEmpty()
            }.map { transaction ->
                transaction.toTransactionFolder()!!
            }
            // A known id is reported as updated. An unknown id is created only at root and is
            // ignored inside a sub-folder. Transactions in the batch without qualifying references
            // are skipped in this branch.
            if (transactionFolderMap.isNotEmpty()) {
                for (folder in transactionFolderMap) {
                    if (folderMap[folder.id] != null) {
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder updated")
                        folderListener?.onFoldersUpdated(listOf(folder))
                    } else if (currentFolder == null) {
                        Log.d(TAG, "onBinderTransactionsUpdated: create transaction folder under root")
                        folderMap[folder.id] = folder
                        folderListener?.onFoldersCreated(listOf(folder))
                    }
                }
            } else if (transactions.isNotEmpty()) {
                for (transaction in transactions) {
                    folderMap.remove(transaction.id)
                    if (transaction.matchesCurrentTransaction) {
                        Log.d(TAG, "onBinderTransactionsUpdated: current transaction folder deleted")
                        folderListener?.onCurrentItemDeleted(TxnFolder(transaction))
                    } else {
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder deleted")
                        folderListener?.onFoldersDeleted(listOf(TxnFolder(transaction)))
                    }
                }
            }
        }

        override fun onContentRemoved(transactions: List<Transaction>) {
            if (enableLegacyFolders) {
                Log.d(TAG, "onBinderTransactionsDeleted: legacy folder is enabled, ignore it.")
                return
            }
            // Inside a folder only the first transaction matching the open folder matters. At root
            // every transaction in the batch is reported as a deleted TxnFolder, whether or not
            // folderMap held it.
            if (currentFolder != null) {
                val currentFolderTransaction = transactions.firstOrNull { transaction ->
                    transaction.matchesCurrentTransaction
                }
                currentFolderTransaction?.let {
                    folderMap.remove(it.id)
                    folderListener?.onCurrentItemDeleted(TxnFolder(currentFolderTransaction))
                }
            } else {
                Log.d(TAG, "onBinderTransactionsDeleted: under root folder")
                val transactionFolders = transactions.map { transaction ->
                    TxnFolder(transaction)
                }
                if (transactionFolders.isNotEmpty()) {
                    transactionFolders.forEach { folder ->
                        folderMap.remove(folder.id)
                    }
                    folderListener?.onFoldersDeleted(transactionFolders)
                }
            }
        }

        // Transaction updates are ignored.
        override fun onContentUpdated(transactions: List<Transaction>) {}
    }

    /**
     * Receives events from folderLoader and, in non-legacy mode, from transactionFileLoader. Most
     * handlers keep only items whose parent is currentFolder.
     */
    private val binderListener: BinderFileFolderListener = object : BinderFileFolderListener {

        override fun onFoldersCreated(folders: List<Folder>) {
            Log.d(TAG, "onBinderFoldersUpdated: ")
            // Only folders whose parent is the open folder pass. If none do, nothing happens.
            folders.filter { folder ->
                folder.matchesCurrentFolder
            }.takeIf {
                it.isNotEmpty()
            }?.let { childFolders ->
                val attachmentFolders: List<Folder> = childFolders.filter { folder ->
                    folder.folderType == FOLDER_TYPE_ATTACHMENT
                }
                // Without legacy folders, or with no attachment folders in the batch, every child
                // folder is reported as updated. Otherwise each attachment folder is hidden when
                // empty, shown when not yet listed, and left alone when already shown.
                if (!enableLegacyFolders || attachmentFolders.isEmpty()) {
                    folderListener?.onFoldersUpdated(childFolders)
                    return
                }
                val insertFolders = arrayListOf<Folder>()
                val removeFolders = arrayListOf<Folder>()
                for (attachmentFolder in attachmentFolders) {
                    if (attachmentFolder.isEmpty) {
                        Log.d(TAG, "onBinderFoldersUpdated: hiding attachments folder...")
                        // the folder is empty, hide it
                        folderMap.remove(attachmentFolder.id)
                        removeFolders.add(attachmentFolder)
                    } else if (folderMap[attachmentFolder.id] == null) {
                        // the folder is not shown yet
                        Log.d(TAG, "onBinderFoldersUpdated: showing attachments folder...")
                        folderMap[attachmentFolder.id] = attachmentFolder
                        insertFolders.add(attachmentFolder)
                    }
                }
                if (removeFolders.isNotEmpty()) {
                    folderListener?.onFoldersDeleted(removeFolders)
                }
                if (insertFolders.isNotEmpty()) {
                    folderListener?.onFoldersCreated(insertFolders)
                }
                // If any folder was hidden or shown, the method returns without the update call.
                // For example, a batch of an empty attachment folder A and an ordinary folder B
                // reports A as deleted and never reports B.
                if (removeFolders.isNotEmpty() || insertFolders.isNotEmpty()) {
                    return
                }
                folderListener?.onFoldersUpdated(childFolders)
            }
        }

        override fun onFoldersDeleted(folders: List<Folder>?) {
            Log.d(TAG, "onBinderFoldersCreated: ")
            // A null or parent-mismatched batch does nothing. Matching folders are stored, with
            // repeated ids overwritten, and reported as created.
            folders?.filter { folder ->
                folder.matchesCurrentFolder
            }?.takeIf {
                it.isNotEmpty()
            }?.let { childFolders ->
                folderMap.putAll(childFolders.associateBy { subFolder ->
                    subFolder.id
                })
                folderListener?.onFoldersCreated(childFolders)
            }
        }

        override fun onFoldersUpdated(folders: List<Folder>) {
            Log.d(TAG, "onBinderFoldersDeleted: ")
            // Equality with currentFolder decides the outcome. If the open folder is in the batch,
            // only onCurrentItemDeleted fires, and the other folders stay in folderMap. Otherwise
            // every folder is removed and reported, with no parent check.
            val deletedCurrentFolder = folders.firstOrNull { folder ->
                folder == currentFolder
            }
            if (deletedCurrentFolder != null) {
                folderListener?.onCurrentItemDeleted(deletedCurrentFolder)
            } else {
                folders.forEach { folder ->
                    folderMap.remove(folder.id)
                }
                folderListener?.onFoldersDeleted(folders)
            }
        }

        override fun onFoldersRemoved(pages: List<BinderPage>?) {}

        override fun onRefresh() {}

        override fun onFilesChanged(files: List<Document2>) {
            Log.d(TAG, "onBinderFilesCreated: ")
            // Files whose parent is the open folder, or that belong to an open TxnFolder, are
            // stored by id and reported as added.
            files.filter { file ->
                file.containsCurrentFile
            }.takeIf {
                it.isNotEmpty()
            }?.let { childFiles ->
                fileMap.putAll(childFiles.associateBy { file ->
                    file.id
                })

                fileListener?.onFilesAdded(childFiles)
            }
        }

        override fun onFolderChanged(folder: Folder) {
            Log.d(TAG, "onBinderFileOrderUpdated: ")
            // Forwarded only when the changed folder equals the open one.
            if (folder == currentFolder) {
                folderListener?.onFolderChanged(folder)
            }
        }

        override fun onFilesLoaded(files: List<Document2>) {
            Log.d(TAG, "onBinderFilesDeleted: ")
            // An empty list does nothing. There is no parent check here, so any listed id is
            // removed from fileMap.
            if (files.isNotEmpty()) {
                for (file in files) {
                    fileMap.remove(file.id)
                }
                Log.d(TAG, "onBinderFilesDeleted: enableLegacyFolders=$enableLegacyFolders")
                if (enableLegacyFolders) {
                    val currentFolder = currentFolder
                    // In a legacy attachment folder, removing the last file reports the folder
                    // itself as deleted so the UI can leave it. The return stops onFilesRemoved
                    // from also firing below.
                    if (currentFolder != null && currentFolder.folderType == FOLDER_TYPE_ATTACHMENT) {
                        Log.d(TAG, "onBinderFilesDeleted: deleting files from attachments folder...")
                        if (fileMap.isEmpty()) {
                            Log.d(TAG, "onBinderFilesDeleted: no attachment files, back to parent folder.")
                            folderListener?.onCurrentItemDeleted(currentFolder)
                        } else {
                            // remove files from attachment folder normally
                            fileListener?.onFilesRemoved(files)
                        }
                        return
                    }
                }
                fileListener?.onFilesRemoved(files)
            }
        }

        override fun onFilesAdded(files: List<BinderPage>?) {}

        override fun onFilesRemoved(files: List<Document2?>) {
            Log.d(TAG, "onBinderFilesUpdated: ")
            // Null entries fail containsCurrentFile and are dropped. Matching files are reported
            // as updated, and fileMap is not changed.
            files.filter { file ->
                file.containsCurrentFile
            }.takeIf {
                it.isNotEmpty()
            }?.let { childFiles ->
                fileListener?.onFilesUpdated(childFiles)
            }
        }

        override fun onFoldersAdded(pages: List<BinderPage>) {
            Log.d(TAG, "onBinderPagesUpdated: ")
            // Pages without a file are skipped, and there is no parent check. The remaining files
            // are reported as updated, and fileMap is not changed.
            pages.mapNotNull { page ->
                page.file
            }.takeIf {
                it.isNotEmpty()
            }?.let {
                fileListener?.onFilesUpdated(it)
            }
        }
    }

    /**
     * Until openFolder runs, currentFolder is null, so events arriving right after construction
     * are handled as root-level events.
     */
    init {
        Log.d(TAG, "constructor: enableLegacyFolders=$enableLegacyFolders, showSignFolders=$showSignFolders")
        val sigFilesListener = if (showSignFolders) signatureFilesListener else null
        folderLoader.attach(binder, binderListener, sigFilesListener)
        if (!enableLegacyFolders) {
            transactionFileLoader.attach(binder, binderListener, null)
            transactionRepository.registerContentListener(transactionListener)
        }
    }

    /**
     * Returns null when the transaction has no reference of type 0 or 5.
     */
    private fun Transaction.toTransactionFolder(): TxnFolder? =
        getReferences { ref ->
            ref.type == 0 || ref.type == 5
        }.let { refs ->
            if (refs.size > 0) TxnFolder(this) else null
        }

    /**
     * Used only in legacy mode, where all signature files at root share one aggregate folder under
     * SIGN_FOLDER_ID. A null response changes nothing, and errors are only logged. hasSignRequired
     * is not used here.
     */
    private fun retrieveSignatureFiles() {
        Log.d(TAG, "reloadLegacySignatureFolder: ")
        folderLoader.fetchSignatureFiles(object : ResultCallback<List<Binder2>> {
            override fun onSuccess(response: List<Binder2>?) {
                response?.let {
                    checkSignatureFolder(it) { hasSignFiles, hasSignRequired, lastSignModifiedTime ->
                        val signFolder = folderMap[SIGN_FOLDER_ID]
                        // With signature files, the aggregate folder is created if absent, or
                        // updated in place by mutating lastSignedDate when the stored entry is a
                        // SignFolder. Without them, any stored entry is removed and reported as
                        // deleted.
                        if (hasSignFiles) {
                            if (signFolder == null) {
                                // create signature folder
                                val newSignFolder =
                                    SignFolder(SIGN_FOLDER_ID, lastSignModifiedTime)
                                folderMap[SIGN_FOLDER_ID] = newSignFolder
                                folderListener?.onFoldersCreated(listOf(newSignFolder))
                            } else {
                                // update signature folder
                                if (signFolder is SignFolder) {
                                    signFolder.lastSignedDate = lastSignModifiedTime
                                    folderListener?.onFoldersUpdated(listOf(signFolder))
                                }
                            }
                        } else {
                            // remove signature folder
                            if (signFolder != null) {
                                folderMap.remove(SIGN_FOLDER_ID)
                                folderListener?.onFoldersDeleted(listOf(signFolder))
                            }
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "retrieveSignatureFiles errorCode={},message={}", errorCode, message)
            }
        })
    }

    /**
     * All three conditions must hold. A file with detailStatus 50 is never counted as valid, even
     * when it is pending with a custom folder.
     */
    private fun isValidSignatureFile(signatureFile: Binder2): Boolean {
        return signatureFile.isPendingSignature
                && signatureFile.hasCustomFolder()
                && signatureFile.detailStatus != 50
    }

    /**
     * TextUtils.equals treats two nulls as equal. At root currentFolder is null, so a transaction
     * matches only if both its id and uuid are null.
     */
    private val Transaction.matchesCurrentTransaction: Boolean
        get() {
            return TextUtils.equals(currentFolder?.id, id) && TextUtils.equals(currentFolder?.uuid, uuid)
        }

    /**
     * Same id and uuid rule as matchesCurrentTransaction, applied to a signature file.
     */
    private val Binder2.matchesCurrentFile: Boolean
        get() {
            return TextUtils.equals(currentFolder?.id, id) && TextUtils.equals(currentFolder?.uuid, uuid)
        }

    /**
     * A null document is never a child. For an open TxnFolder, membership in its files list
     * decides. Otherwise the document's parent must be the same object as the open folder or equal
     * to it, so at root a document with a null parent counts as a child.
     */
    private val Document2?.containsCurrentFile: Boolean
        get() {
            this ?: return false

            val parent = parent
            val folder: Folder? = currentFolder
            return when (folder) {
                is TxnFolder -> folder.files.any { doc -> doc == this }
                else -> folder === parent || parent != null && parent == folder
            }
        }

    /**
     * Uses the same parent rule as containsCurrentFile without the TxnFolder case. At root, a
     * folder with a null parent matches.
     */
    private val Folder?.matchesCurrentFolder: Boolean
        get() {
            this ?: return false
            val parent = parent
            val folder: Folder? = currentFolder
            return folder === parent || parent != null && parent == folder
        }

    /**
     * Seeds fileMap synchronously from the folder's own files list, with no listener notification.
     * For attachment folders with a loadedFolder available, it also starts observing sub-files
     * through transactionFileLoader, whose success callback leaves the maps unchanged.
     */
    private fun loadFolderData(folder: Folder) {
        fileMap.putAll(
            folder.files.associateBy { file ->
                file.id
            }
        )
        if (folder.folderType == FOLDER_TYPE_ATTACHMENT) {
            folderLoader.loadedFolder?.let { transactionFolder ->
                if (transactionFilesReady) {
                    Log.w(TAG, "loadFolderData: transaction file model already initialized!")
                } else {
                    transactionFileLoader.observeSubFiles(transactionFolder, object : ResultCallback<List<Document2>> {
                        override fun onSuccess(files: List<Document2>) {

                        }

                        override fun onError(errorCode: Int, msg: String) {
                            Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, msg)
                        }
                    })
                }
            }
        }
    }

    /**
     * Opens the legacy esign folder. Files are kept only if their status is not 10 and they fail
     * isValidSignatureFile, so a status-20 valid file is excluded here although onFilesCreated
     * would add it. A null response is ignored, nothing is removed, and no listener is notified.
     */
    private fun subscribeSignatureFiles() {
        folderLoader.observeSignatureFiles(object : ResultCallback<List<Binder2>> {
            override fun onSuccess(response: List<Binder2>?) {
                response?.let { files ->
                    fileMap.putAll(
                        files.filter { file ->
                            file.status != 10 && !isValidSignatureFile(file)
                        }.associateBy { file ->
                            file.id
                        }
                    )
                }
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSignatureFiles errorCode={},message={}", errorCode, message)
            }
        })
    }

    /**
     * Subscribes to the sub-folders and sub-files of the given folder, where null means root, and
     * merges every result into the maps without notifying listeners. A repeated id replaces the
     * stored value.
     */
    private fun subscribeFolderContents(folder: Folder?) {
        folderLoader.observeSubFolders(folder, object : ResultCallback<List<Folder>> {
            override fun onSuccess(folders: List<Folder>) {
                folderMap.putAll(folders.associateBy { f ->
                    f.id
                })
            }

            override fun onError(errorCode: Int, msg: String) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, msg)
            }
        })
        folderLoader.observeSubFiles(folder, object : ResultCallback<List<Document2>> {
            override fun onSuccess(files: List<Document2>) {
                fileMap.putAll(files.associateBy { f ->
                    f.id
                })
            }

            override fun onError(errorCode: Int, msg: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, msg)
            }
        })
        // Only the root level also gets signature and transaction folders.
        if (folder == null) {
            if (showSignFolders) {
                folderLoader.observeSignatureFiles(object : ResultCallback<List<Binder2>> {
                    override fun onSuccess(response: List<Binder2>?) {
                        // In legacy mode the files collapse into one aggregate folder, which is
                        // stored only when hasSignFiles is true and never removed here. Otherwise
                        // each file whose status is not 10 becomes its own SignFolder, with no
                        // isValidSignatureFile check.
                        if (enableLegacyFolders) {
                            response?.let {
                                checkSignatureFolder(response) { hasSignFiles, _, lastSignModifiedTime ->
                                    if (hasSignFiles) {
                                        folderMap[SIGN_FOLDER_ID] =
                                            SignFolder(SIGN_FOLDER_ID, lastSignModifiedTime)
                                    }
                                }
                            }
                        } else if (response != null) {
                            for (file in response) {
                                if (file.status != 10) {
                                    folderMap[file.id] = SignFolder(file)
                                }
                            }
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "subscribeSignatureFiles errorCode={},message={}", errorCode, message)
                    }
                })
            }
            if (!enableLegacyFolders) {
                // Stores one TxnFolder per transaction that has a type-0 or type-5 reference,
                // keyed by transaction id. The filter matches toTransactionFolder, so the
                // assertion holds. A null list is ignored.
                transactionRepository.fetchTransactions(object : ResultCallback<List<Transaction>> {
                    override fun onSuccess(transactions: List<Transaction>?) {
                        transactions?.let {
                            folderMap.putAll(
                                it.filter { transaction ->
                                    transaction.getReferences { ref ->
                                        ref.type == 0 || ref.type == 5
                                    }.isNotEmpty()
                                }.associate { transaction ->
                                    transaction.id to transaction.toTransactionFolder()!!
                                }
                            )
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {
                        Log.e(TAG, "subscribeTransactions errorCode={},message={}", errorCode, message)
                    }
                })
            }
        }
    }

    /**
     * Files that pass isValidSignatureFile are skipped. Among the rest, it tracks the largest
     * updatedTime, sets hasSignFiles if any status is not 10, and sets hasSignRequired if any file
     * has status 20 and a signee whose creator requires signing. For example, two such files with
     * times 5 (status 10) and 9 (status 20) give hasSignFiles=true and time 9. An empty list gives
     * false, false, 0. onResult runs synchronously.
     */
    private fun checkSignatureFolder(files: List<Binder2>,
                                     onResult: (hasSignFiles: Boolean, hasSignRequired: Boolean, lastSignModifiedTime: Long) -> Unit) {
        var hasSignFiles = false
        var hasSignRequired = false
        var lastSignModifiedTime = 0L
        files.filter { file ->
            !isValidSignatureFile(file)
        }.forEach { file ->
            if (file.updatedTime > lastSignModifiedTime) {
                lastSignModifiedTime = file.updatedTime
            }
            if (file.status != 10) {
                hasSignFiles = true
            }
            val signee = file.signee
            if (file.status == 20 &&
                signee != null && signee.creator.isSignRequired) {
                hasSignRequired = true
            }
        }
        Log.d(TAG, "checkSignatureFolder: hasSignFiles=$hasSignFiles, " +
                "signRequired=$hasSignRequired, lastSignModifiedTime=$lastSignModifiedTime")
        onResult(hasSignFiles, hasSignRequired, lastSignModifiedTime)
    }

    /**
     * Releases both loaders and clears the ready flag. currentFolder and both maps keep their
     * contents.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        folderLoader.release()
        transactionFileLoader.release()
        transactionFilesReady = false
    }

    /**
     * Clears both maps before loading so no entries from the previous level remain. Listeners are
     * not told about the clear or the new contents, and the maps refill either synchronously from
     * folder.files or later through the subscriptions.
     */
    fun openFolder(parent: Folder?) {
        currentFolder = parent
        folderMap.clear()
        fileMap.clear()
        if (parent != null) {
            // Attachment and esign folders load their own files list directly without legacy
            // folders, or subscribe in legacy mode. Every other type subscribes to its contents.
            when (parent.folderType) {
                FOLDER_TYPE_ATTACHMENT -> {
                    if (enableLegacyFolders) {
                        subscribeFolderContents(parent)
                    } else {
                        loadFolderData(parent)
                    }
                }
                FOLDER_TYPE_ESIGN -> {
                    Log.d(TAG, "openFolder: FOLDER_TYPE_ESIGN, enableLegacyFolders=$enableLegacyFolders")
                    if (enableLegacyFolders) {
                        subscribeSignatureFiles()
                    } else {
                        loadFolderData(parent)
                    }
                }
                else -> {
                    subscribeFolderContents(parent)
                }
            }
        }
        // The root level (null) subscribes with no folder, which adds the signature and
        // transaction folders.
        if (parent == null) {
            subscribeFolderContents(parent)
        }
    }

    /**
     * TAG and the folder-type codes are shared by the instance code above. GROUP_* names select
     * titles in getFolderTitle.
     */
    companion object FolderTitles {
        private const val TAG = "FolderManager"
        private const val SIGN_FOLDER_ID = "sign_folder"
        private const val FOLDER_TYPE_EMAIL = 10
        private const val FOLDER_TYPE_ATTACHMENT = 20
        private const val FOLDER_TYPE_ESIGN = 30
        private const val GROUP_HELLOFLOW = "automations"
        private const val GROUP_TRANSACTIONS = "Transactions"

        /**
         * Get folder title via folder type and name.
         */
        @JvmStatic
        fun getFolderTitle(context: Context, folder: Folder?): String {
            // A null folder gives an empty string. Email and esign types get fixed resource
            // strings. Attachment folders named "Transactions" or "automations" map to resource
            // strings, and any other folder falls back to its name, or "" when the name is null.
            return if (folder != null && folder.folderType == FOLDER_TYPE_EMAIL) {
                context.getString(R.string.Emails_Folder)
            } else if (folder != null && folder.folderType == FOLDER_TYPE_ESIGN) {
                context.getString(R.string.Signature_Files)
            } else if (folder != null && folder.folderType == FOLDER_TYPE_ATTACHMENT) {
                when (folder.name) {
                    GROUP_TRANSACTIONS -> {
                        context.getString(R.string.Attachments)
                    }
                    GROUP_HELLOFLOW -> {
                        context.getString(R.string.automations)
                    }
                    else -> folder.name ?: ""
                }
            } else folder?.name ?: ""
        }
    }
}
