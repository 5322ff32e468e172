package com.nornevik.lib.entity;

/**
 * The reply listing pending share invitations, and also one entry of it. An invitation entry
 * holds the shared folder, its share id (nsid), who invited and when; a file transfer entry
 * reuses the same fields for the file, its transfer id, the sender and its size.
 */
public class SharedInfo implements NornevikType {

    private int mErrno;
    private Group mSharedInfo;
    private Group mSharedFileInfo;
    private String mServerPath;
    private String mNsid;
    private String mInviteName;
    private String mReceiver;
    private long mCreateTime;
    private int mInviteNum;

    @Override
    public int getErrno() {
        return mErrno;
    }

    public void setErrno(int errno) {
        mErrno = errno;
    }

    /**
     * The folder invitations, each a SharedInfo.
     */
    public Group getSharedInfo() {
        return mSharedInfo;
    }

    public void setSharedInfo(Group sharedInfo) {
        mSharedInfo = sharedInfo;
    }

    /**
     * The file transfers, each a SharedInfo.
     */
    public void setSharedFileInfo(Group sharedFileInfo) {
        mSharedFileInfo = sharedFileInfo;
    }

    public String getServerPath() {
        return mServerPath;
    }

    public void setServerPath(String serverPath) {
        mServerPath = serverPath;
    }

    public String getnsid() {
        return mNsid;
    }

    public void setnsid(String nsid) {
        mNsid = nsid;
    }

    public String getInviteName() {
        return mInviteName;
    }

    public void setInviteName(String inviteName) {
        mInviteName = inviteName;
    }

    public void setReceiver(String receiver) {
        mReceiver = receiver;
    }

    public long getcreateTime() {
        return mCreateTime;
    }

    public void setcreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public void setInviteNum(int inviteNum) {
        mInviteNum = inviteNum;
    }

}
