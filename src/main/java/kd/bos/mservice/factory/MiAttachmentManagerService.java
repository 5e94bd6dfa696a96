/*
 * Grants preview, download and delete rights on attachments from their file names: a base name of
 * exactly three 0/1 digits sets the three flags, and any other name leaves the entry as it came.
 * Operation checks return the event they were given.
 */
package kd.bos.mservice.factory;

import java.util.List;

import kd.bos.form.control.events.attach.manager.AttachOpEvent;
import kd.bos.mservice.attachment.AttachmentInfo;
import kd.bos.servicehelper.attachment.IAbstractAttachManagerPlugin;

/**
 * 附件操作的回调监听和业务权限检查，用于控制是否可预览、下载和删除。
 */
public class MiAttachmentManagerService implements IAbstractAttachManagerPlugin {

	/**
	 * 操作回调
	 */
	@Override
	public AttachOpEvent checkOpRight(AttachOpEvent event) {
		event.getOpType();

		return event;
	}

	/**
	 * 业务鉴权，这里可定义权限控制的方式
	 */
	@Override
	public List<AttachmentInfo> checkAttachPerm(List<AttachmentInfo> data) {

		for(AttachmentInfo attachmentInfo:data){
			//文件名（不含扩展名）为3位权限控制位，依次为预览、下载、删除，1代表有权限，0代表不可，如110代表有预览和下载权限
			String fileName = attachmentInfo.getFileName() ;

			// Only the last extension is removed: "101.pdf" becomes "101", but "a.101.txt" becomes
			// "a.101" and fails the length check.
			if(fileName!=null && fileName.lastIndexOf('.') >= 0){
				fileName = fileName.substring(0,fileName.lastIndexOf('.'));
			}
			if(fileName!=null&&fileName.length()==3&&fileName.matches("^[01]+$")){
				// Splitting on "" gives one element per character, e.g. "110" turns on preview and
				// download and turns off delete.
				String[] fileNames = fileName.split("");
				/* 预览权限 */
				attachmentInfo.setVisiablePreview("1".equals(fileNames[0]));
				/* 下载权限 */
				attachmentInfo.setVisiableDownload("1".equals(fileNames[1]));
				/* 删除权限 */
				attachmentInfo.setVisiableDelete("1".equals(fileNames[2]));
			}

		}
		// The same list is returned, with its entries updated in place.
		return data;
	}

    @Override
    public void afterDoOperation(AttachOpEvent evt) {
		List<AttachmentInfo> data = evt.getData();
		for (AttachmentInfo info : data) {
		}
    }

}
