/*
 * native-lib: the MP4 writer behind AviContainer's natives (cinit, cwriteFrame, cclose).
 *
 * One recording at a time, written to up to two files: slot 0 the primary, slot 1 the backup.
 * Every slot gets the same bytes: ftyp, then mdat with the samples streamed as they arrive, then,
 * on cclose, moov built from the sample tables kept in memory, and the mdat size patched.
 * Video arrives as H.264 Annex-B access units (start codes become 4-byte lengths), its DTS in
 * units of 1/frameRate s; audio as ADTS AAC frames (the header is dropped, the first one gives
 * the AudioSpecificConfig), its DTS in units of 1/AUDIO_DTS_RATE s. Return values: 0 success,
 * -28 (-ENOSPC) disk full, another negative errno for other failures. The AMR header that cinit
 * also receives is left from an older audio format and not used.
 */
#define _POSIX_C_SOURCE 200809L
#define _FILE_OFFSET_BITS 64 /* fseeko offsets up to 4 GiB on 32-bit builds too */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define AUDIO_DTS_RATE 8 /* Vars.AUDIO_FRAME_RATE */
#define MDAT_POS 32      /* mdat follows the 32-byte ftyp */

typedef struct { uint32_t *v; uint32_t n, cap; } Vec;
typedef struct { uint8_t *b; size_t n, cap; int bad; } Buf;
/* dts in track units; sync holds 1-based sample numbers of key frames (video only). */
typedef struct { Vec size, off, dts, sync; } Track;

static FILE *slots[2];
static uint32_t mdatEnd;              /* file offset of the next sample, same in every slot */
static Track video, audio;
static uint8_t *sps, *pps;
static int spsLen, ppsLen, width, height, frameRate;
static int aacType, aacRateIndex, aacChannels, hasAudioConfig;

static const int aacRates[13] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000,
		22050, 16000, 12000, 11025, 8000, 7350 };

static int err(void) { return errno ? -errno : -EIO; }

static int push(Vec *v, uint32_t x) {
	if (v->n == v->cap) {
		uint32_t cap = v->cap ? v->cap * 2 : 1024;
		uint32_t *p = realloc(v->v, cap * sizeof(uint32_t));
		if (!p) return -ENOMEM;
		v->v = p;
		v->cap = cap;
	}
	v->v[v->n++] = x;
	return 0;
}

static void freeTrack(Track *t) {
	free(t->size.v); free(t->off.v); free(t->dts.v); free(t->sync.v);
	memset(t, 0, sizeof(*t));
}

/* ---- big-endian box writing into a growing buffer ---- */

static void put(Buf *b, const void *p, size_t n) {
	if (!b->bad && b->n + n > b->cap) {
		size_t cap = (b->n + n) * 2;
		uint8_t *q = realloc(b->b, cap);
		if (!q) { b->bad = 1; return; } /* checked in cclose */
		b->b = q;
		b->cap = cap;
	}
	if (!b->bad) memcpy(b->b + b->n, p, n), b->n += n;
}
static void set32(uint8_t *p, uint32_t x) { p[0] = x >> 24; p[1] = x >> 16; p[2] = x >> 8; p[3] = x; }
static void u8(Buf *b, uint32_t x) { uint8_t c = x; put(b, &c, 1); }
static void u16(Buf *b, uint32_t x) { u8(b, x >> 8); u8(b, x); }
static void u32(Buf *b, uint32_t x) { u16(b, x >> 16); u16(b, x); }
static void zeros(Buf *b, int n) { while (n-- > 0) u8(b, 0); }
static size_t box(Buf *b, const char *type) { size_t at = b->n; u32(b, 0); put(b, type, 4); return at; }
static size_t fullBox(Buf *b, const char *type, uint32_t flags) { size_t at = box(b, type); u32(b, flags); return at; }
static void end(Buf *b, size_t at) { if (!b->bad) set32(b->b + at, b->n - at); }
static void matrix(Buf *b) { u32(b, 0x10000); zeros(b, 12); u32(b, 0x10000); zeros(b, 12); u32(b, 0x40000000); }

/* Time of sample i in the track timescale: its DTS (rate units per second) converted. */
static uint64_t trackTime(Track *t, uint32_t i, uint32_t scale, uint32_t rate) {
	return (uint64_t) t->dts.v[i] * scale / rate;
}

/* Samples last until the next one's DTS, the last one for one DTS unit. */
static uint64_t trackDuration(Track *t, uint32_t scale, uint32_t rate) {
	return t->size.n ? trackTime(t, t->size.n - 1, scale, rate) + scale / rate - trackTime(t, 0, scale, rate) : 0;
}

static void sampleEntry(Buf *b, int isVideo) {
	size_t e, c;
	if (isVideo) {
		e = box(b, "avc1");
		zeros(b, 6); u16(b, 1);               /* reserved, data_reference_index */
		zeros(b, 16);                         /* pre_defined, reserved */
		u16(b, width); u16(b, height);
		u32(b, 0x480000); u32(b, 0x480000);   /* 72 dpi */
		u32(b, 0); u16(b, 1);                 /* reserved, frame_count */
		zeros(b, 32);                         /* compressorname */
		u16(b, 0x18); u16(b, 0xffff);         /* depth, pre_defined */
		c = box(b, "avcC");
		u8(b, 1); u8(b, sps[1]); u8(b, sps[2]); u8(b, sps[3]);
		u8(b, 0xff);                          /* 4-byte NAL lengths */
		u8(b, 0xe1); u16(b, spsLen); put(b, sps, spsLen);
		u8(b, 1); u16(b, ppsLen); put(b, pps, ppsLen);
		end(b, c);
	} else {
		e = box(b, "mp4a");
		zeros(b, 6); u16(b, 1);
		zeros(b, 8);                          /* reserved */
		u16(b, aacChannels); u16(b, 16); u32(b, 0);
		u32(b, (uint32_t) aacRates[aacRateIndex] << 16);
		c = fullBox(b, "esds", 0);
		u8(b, 3); u8(b, 25); u16(b, 2); u8(b, 0);           /* ES_Descriptor, ES_ID 2 */
		u8(b, 4); u8(b, 17); u8(b, 0x40); u8(b, 0x15);      /* DecoderConfig: AAC, audio stream */
		u8(b, 0); u16(b, 0); u32(b, 0); u32(b, 0);          /* buffer size, max and avg bitrate */
		u8(b, 5); u8(b, 2);                                 /* AudioSpecificConfig */
		u16(b, aacType << 11 | aacRateIndex << 7 | aacChannels << 3);
		u8(b, 6); u8(b, 1); u8(b, 2);                       /* SLConfig: predefined MP4 */
		end(b, c);
	}
	end(b, e);
}

static void trak(Buf *b, int id, Track *t, uint32_t scale, uint32_t rate) {
	int isVideo = t == &video;
	uint64_t duration = trackDuration(t, scale, rate);
	uint32_t i, run = 0, delta = 0, entries = 0;
	size_t tk = box(b, "trak"), x, md, mi, d, st, s;

	x = fullBox(b, "tkhd", 3);                        /* enabled, in movie */
	u32(b, 0); u32(b, 0); u32(b, id); u32(b, 0);
	u32(b, duration * 1000 / scale);
	zeros(b, 8); u16(b, 0); u16(b, 0);                /* reserved, layer, alternate_group */
	u16(b, isVideo ? 0 : 0x100); u16(b, 0);           /* volume, reserved */
	matrix(b);
	u32(b, isVideo ? (uint32_t) width << 16 : 0); u32(b, isVideo ? (uint32_t) height << 16 : 0);
	end(b, x);

	md = box(b, "mdia");
	x = fullBox(b, "mdhd", 0);
	u32(b, 0); u32(b, 0); u32(b, scale); u32(b, duration);
	u16(b, 0x55c4); u16(b, 0);                        /* language "und" */
	end(b, x);
	x = fullBox(b, "hdlr", 0);
	u32(b, 0); put(b, isVideo ? "vide" : "soun", 4); zeros(b, 12);
	put(b, isVideo ? "VideoHandler" : "SoundHandler", 13);
	end(b, x);

	mi = box(b, "minf");
	if (isVideo) { x = fullBox(b, "vmhd", 1); zeros(b, 8); }
	else { x = fullBox(b, "smhd", 0); zeros(b, 4); }
	end(b, x);
	d = box(b, "dinf");
	x = fullBox(b, "dref", 0); u32(b, 1);
	end(b, fullBox(b, "url ", 1));
	end(b, x);
	end(b, d);

	st = box(b, "stbl");
	x = fullBox(b, "stsd", 0); u32(b, 1);
	sampleEntry(b, isVideo);
	end(b, x);

	/* stts: runs of equal sample durations; the entry count is patched after the runs */
	x = fullBox(b, "stts", 0); s = b->n; u32(b, 0);
	for (i = 0; i < t->size.n; i++) {
		uint32_t dur = i + 1 < t->size.n ? trackTime(t, i + 1, scale, rate) - trackTime(t, i, scale, rate) : scale / rate;
		if (run && dur != delta) { u32(b, run); u32(b, delta); entries++; run = 0; }
		delta = dur;
		run++;
	}
	if (run) { u32(b, run); u32(b, delta); entries++; }
	if (!b->bad) set32(b->b + s, entries);
	end(b, x);

	if (isVideo) {
		x = fullBox(b, "stss", 0); u32(b, t->sync.n);
		for (i = 0; i < t->sync.n; i++) u32(b, t->sync.v[i]);
		end(b, x);
	}
	/* one sample per chunk */
	x = fullBox(b, "stsc", 0); u32(b, 1); u32(b, 1); u32(b, 1); u32(b, 1);
	end(b, x);
	x = fullBox(b, "stsz", 0); u32(b, 0); u32(b, t->size.n);
	for (i = 0; i < t->size.n; i++) u32(b, t->size.v[i]);
	end(b, x);
	x = fullBox(b, "stco", 0); u32(b, t->off.n);
	for (i = 0; i < t->off.n; i++) u32(b, t->off.v[i]);
	end(b, x);
	end(b, st);
	end(b, mi);
	end(b, md);
	end(b, tk);
}

/*
 * Writes one sample to every open slot and records it in the track's tables; a slot that fails
 * leaves the others complete. Returns the first error.
 */
static int writeSample(Track *t, const uint8_t *p, uint32_t n, int dts, int isKey) {
	int i, rs = 0;
	for (i = 0; i < 2; i++)
		if (slots[i] && (fwrite(p, 1, n, slots[i]) != n || fflush(slots[i])) && !rs)
			rs = err();
	mdatEnd += n;
	if (push(&t->size, n) || push(&t->off, mdatEnd - n) || push(&t->dts, dts) || (isKey && push(&t->sync, t->size.n)))
		return -ENOMEM;
	return rs;
}

/*
 * Finds the next NAL unit of Annex-B data from *i on: [*start, *end) without start code and
 * trailing zero bytes. Returns 0 when there is none.
 */
static int nextNal(const uint8_t *p, int n, int *i, int *start, int *end) {
	while (*i + 3 <= n) {
		if (p[*i] || p[*i + 1] || p[*i + 2] != 1) { (*i)++; continue; }
		*start = *end = *i + 3;
		while (*end + 3 <= n && (p[*end] || p[*end + 1] || p[*end + 2] != 1)) (*end)++;
		if (*end + 3 > n) *end = n;
		*i = *end;
		while (*end > *start && !p[*end - 1]) (*end)--;
		if (*end > *start) return 1;
	}
	return 0;
}

/* Copies the first NAL unit of the given type out of Annex-B data. */
static int findNal(const uint8_t *p, int n, int type, uint8_t **out, int *outLen) {
	int i = 0, start, end;
	while (nextNal(p, n, &i, &start, &end))
		if ((p[start] & 0x1f) == type) {
			if (!(*out = malloc(end - start))) return -ENOMEM;
			memcpy(*out, p + start, end - start);
			*outLen = end - start;
			return 0;
		}
	return -EINVAL;
}

JNIEXPORT jint JNICALL Java_com_zalvetia_vcammini_filegene_AviContainer_cinit(JNIEnv *env, jobject thiz, jint slot,
		jstring abName, jint abNameLen, jbyteArray spsPps, jint len, jbyteArray amrHeader, jint headerLen,
		jint vWidth, jint vHeight, jint vFrameRate) {
	static const uint8_t ftyp[MDAT_POS + 8] = { 0, 0, 0, 32, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
			'i', 's', 'o', 'm', 'i', 's', 'o', '2', 'a', 'v', 'c', '1', 'm', 'p', '4', '1',
			0, 0, 0, 8, 'm', 'd', 'a', 't' };
	const char *path;
	jbyte *p;
	int rs = 0;
	if (slot < 0 || slot > 1 || slots[slot] || vFrameRate <= 0)
		return -EINVAL;
	if (slot == 0) {
		/* a new recording: the parameter sets and geometry come with the primary slot */
		if (len > (*env)->GetArrayLength(env, spsPps))
			len = (*env)->GetArrayLength(env, spsPps);
		free(sps); free(pps);
		sps = pps = NULL;
		p = (*env)->GetByteArrayElements(env, spsPps, NULL);
		if ((rs = findNal((uint8_t *) p, len, 7, &sps, &spsLen)) == 0)
			rs = findNal((uint8_t *) p, len, 8, &pps, &ppsLen);
		(*env)->ReleaseByteArrayElements(env, spsPps, p, JNI_ABORT);
		if (rs || spsLen < 4)
			return rs ? rs : -EINVAL;
		width = vWidth;
		height = vHeight;
		frameRate = vFrameRate;
		freeTrack(&video);
		freeTrack(&audio);
		hasAudioConfig = 0;
		mdatEnd = MDAT_POS + 8;
	}
	path = (*env)->GetStringUTFChars(env, abName, NULL);
	errno = 0;
	slots[slot] = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, abName, path);
	if (!slots[slot])
		return err();
	/* buffered: a full disk shows when the first frame is flushed */
	if (fwrite(ftyp, 1, sizeof(ftyp), slots[slot]) != sizeof(ftyp)) {
		rs = err();
		fclose(slots[slot]);
		slots[slot] = NULL;
	}
	return rs;
}

JNIEXPORT jint JNICALL Java_com_zalvetia_vcammini_filegene_AviContainer_cwriteFrame(JNIEnv *env, jobject thiz,
		jbyteArray data, jint dataLen, jint dts, jint streamType, jint isKey) {
	jbyte *p;
	uint8_t *d, *out;
	int rs = 0, i, n, start, end, hdr;
	uint32_t outLen = 0;
	if (!slots[0] && !slots[1])
		return -EBADF;
	n = (*env)->GetArrayLength(env, data);
	if (dataLen < n)
		n = dataLen;
	p = (*env)->GetByteArrayElements(env, data, NULL);
	d = (uint8_t *) p;
	errno = 0;
	if (streamType == 0) {
		/* each NAL unit gets a 4-byte length instead of its start code */
		out = malloc(n + n / 3 + 4);
		if (!out) {
			rs = -ENOMEM;
		} else {
			for (i = 0; nextNal(d, n, &i, &start, &end);) {
				set32(out + outLen, end - start);
				memcpy(out + outLen + 4, d + start, end - start);
				outLen += 4 + end - start;
			}
			rs = outLen ? writeSample(&video, out, outLen, dts, isKey) : -EINVAL;
			free(out);
		}
	} else if (streamType == 1) {
		/* ADTS: 7-byte header, 9 with CRC; the frame length includes the header */
		if (n < 7 || d[0] != 0xff || (d[1] & 0xf0) != 0xf0) {
			rs = -EINVAL;
		} else {
			hdr = (d[1] & 1) ? 7 : 9;
			end = (d[3] & 3) << 11 | d[4] << 3 | d[5] >> 5;
			if (end > n) end = n;
			if (!hasAudioConfig) {
				aacType = (d[2] >> 6) + 1;
				aacRateIndex = (d[2] >> 2) & 0xf;
				aacChannels = (d[2] & 1) << 2 | d[3] >> 6;
				hasAudioConfig = 1;
			}
			rs = end > hdr && aacRateIndex < 13 ? writeSample(&audio, d + hdr, end - hdr, dts, 0) : -EINVAL;
		}
	} else {
		rs = -EINVAL;
	}
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return rs;
}

JNIEXPORT jint JNICALL Java_com_zalvetia_vcammini_filegene_AviContainer_cclose(JNIEnv *env, jobject thiz) {
	Buf b = { 0 };
	size_t mv, x;
	uint64_t vDur, aDur;
	int i, rs = 0, hasAudio = audio.size.n > 0;
	uint8_t size[4];
	if (!slots[0] && !slots[1])
		return 0;
	vDur = trackDuration(&video, 1000, frameRate);
	aDur = trackDuration(&audio, 1000, AUDIO_DTS_RATE);

	mv = box(&b, "moov");
	x = fullBox(&b, "mvhd", 0);
	u32(&b, 0); u32(&b, 0); u32(&b, 1000); u32(&b, vDur > aDur ? vDur : aDur);
	u32(&b, 0x10000); u16(&b, 0x100); zeros(&b, 10);   /* rate, volume, reserved */
	matrix(&b);
	zeros(&b, 24);
	u32(&b, hasAudio ? 3 : 2);                         /* next_track_ID */
	end(&b, x);
	trak(&b, 1, &video, frameRate, frameRate);
	if (hasAudio)
		trak(&b, 2, &audio, aacRates[aacRateIndex], AUDIO_DTS_RATE);
	end(&b, mv);
	rs = b.bad ? -ENOMEM : 0;

	set32(size, mdatEnd - MDAT_POS);
	for (i = 0; i < 2; i++) {
		FILE *f = slots[i];
		if (!f)
			continue;
		slots[i] = NULL;
		errno = 0;
		/* moov follows the last sample; the mdat size is patched in place */
		if (!b.bad && (fseeko(f, mdatEnd, SEEK_SET) || fwrite(b.b, 1, b.n, f) != b.n
				|| fseeko(f, MDAT_POS, SEEK_SET) || fwrite(size, 1, 4, f) != 4) && !rs)
			rs = err();
		if (fclose(f) && !rs)
			rs = err();
	}
	free(b.b);
	freeTrack(&video);
	freeTrack(&audio);
	return rs;
}
