package com.mellenia.services;

interface IPlayerService {
	boolean isServiceRunning();
	boolean isPlaying();
	void setRawResourceFd(int nRawFdId);
	void setFilePath(String filepath);
	void startPlayer();
	void stopPlayer();
	void pausePlayer();
	void resumePlayer();
	int getCurrentPosition();
	int getDuration();
}
