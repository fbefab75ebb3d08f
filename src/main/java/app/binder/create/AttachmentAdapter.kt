/*
 * Backs a RecyclerView list of attached files, showing each file's name with a delete icon. The
 * adapter owns the mutable files list. Adding, removing or toggling deletion redraws every row
 * through notifyDataSetChanged.
 */
package app.binder.create

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.files.FileInfo

public class AttachmentAdapter: RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {
	companion object{ private fun noOp(view: View) {} }
	/**
	 * Removes the first entry equal to fileInfo and redraws the whole list rather than one row.
	 */
	private fun removeFile(fileInfo: FileInfo, view: View) {
			files.remove(fileInfo)
			this.notifyDataSetChanged()
		}
	
	private var deleteEnabled = true
	/**
	 * Rebinding every row swaps each delete icon's listener to match the new setting.
	 */
	fun setDeleteEnabled(isEnabled: Boolean) {
		deleteEnabled = isEnabled
		this.notifyDataSetChanged()
	}
	val files: MutableList<FileInfo> = ArrayList()
	override fun getItemCount(): Int = files.size
	fun addFile(fileInfo: FileInfo) {
		files.add(fileInfo)
		this.notifyDataSetChanged()
	}
	
	fun addFiles(attachmentInfos: List<FileInfo>?) {
		// A null argument throws NullPointerException here before the list changes.
		files.addAll(attachmentInfos!!)
		this.notifyDataSetChanged()
	}
  
	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		val fileInfo = files[position]
		viewHolder.nameView.text = fileInfo.name
		// The listener captures the FileInfo, not the position, so a click removes that file even
		// after earlier rows shift. When deletion is off, the icon keeps a listener that does
		// nothing.
		if(this.deleteEnabled){ viewHolder.deleteView.setOnClickListener { view -> this.removeFile(fileInfo, view) } }
		else{ viewHolder.deleteView.setOnClickListener { view -> noOp(view) } }
	}
	
	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
		val view: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_attachment, viewGroup, false)
		return ViewHolder(view)
	}
	
	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val deleteView: ImageView = itemView.findViewById(R.id.iv_delete)
		val nameView: TextView = itemView.findViewById(R.id.attachment_name)
	}
}
