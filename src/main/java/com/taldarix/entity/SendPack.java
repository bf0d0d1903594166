package com.taldarix.entity;

import java.util.List;

/**
 * A frame cut into chunks of at most 20 bytes, or a reply's payload as content.
 */
public class SendPack {
	private List<byte[]> list;
	private byte[] content;

	public List<byte[]> getList() {
		return list;
	}

	public void setList(List<byte[]> list) {
		this.list = list;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

}
