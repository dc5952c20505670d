// Stand-in for the alarm events' cloud (the maker's DynamoDB table and S3 bucket can't be had here):
// dynalite (DynamoDB, in memory) on port 4567 and s3rver (S3, in a temporary folder) on port 4568,
// both on this machine, with the events table and the media bucket that
// src/main/resources/com/valbevan/vssmobile/s3/AwsCredentials.properties names. Prints "ready" when up.
'use strict';
const dynalite = require('dynalite');
const S3rver = require('s3rver');
const fs = require('fs');
const os = require('os');
const path = require('path');
const http = require('http');

const DYNAMO_PORT = 4567;
const S3_PORT = 4568;
const TABLE = 'vss_events';
const BUCKET = 'vss-media';

function dynamo(target, body) {
  return new Promise((resolve, reject) => {
    const data = JSON.stringify(body);
    const request = http.request({
      host: 'localhost', port: DYNAMO_PORT, method: 'POST', path: '/',
      headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': 'DynamoDB_20120810.' + target,
        'X-Amz-Date': '20260101T000000Z',
        'Authorization': 'AWS4-HMAC-SHA256 Credential=S3RVER/20260101/us-east-1/dynamodb/aws4_request, ' +
          'SignedHeaders=host;x-amz-date;x-amz-target, Signature=0',
      },
    }, (response) => {
      let text = '';
      response.on('data', (chunk) => { text += chunk; });
      response.on('end', () => (response.statusCode === 200 ? resolve(text) : reject(new Error(text))));
    });
    request.on('error', reject);
    request.end(data);
  });
}

async function main() {
  await new Promise((resolve, reject) => {
    dynalite({ createTableMs: 0, deleteTableMs: 0 }).listen(DYNAMO_PORT, 'localhost', (err) => (err ? reject(err) : resolve()));
  });
  await dynamo('CreateTable', {
    TableName: TABLE,
    AttributeDefinitions: [{ AttributeName: 'devicesn', AttributeType: 'S' }, { AttributeName: 'alarmtime', AttributeType: 'S' }],
    KeySchema: [{ AttributeName: 'devicesn', KeyType: 'HASH' }, { AttributeName: 'alarmtime', KeyType: 'RANGE' }],
    ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 },
  });

  const directory = fs.mkdtempSync(path.join(os.tmpdir(), 'vss-s3-'));
  const s3 = new S3rver({ address: 'localhost', port: S3_PORT, directory, silent: true, configureBuckets: [{ name: BUCKET }] });
  await s3.run();
  const stop = () => {
    fs.rmSync(directory, { recursive: true, force: true });
    process.exit(0);
  };
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
  process.stdin.on('end', stop);
  process.stdin.resume();
  console.log('ready');
}

main().catch((err) => {
  console.error(err);
  process.exit(1);
});
